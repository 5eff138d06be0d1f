/*
 * Mutable builder for a shape's four corners, with a corner object, a size and an edge setting for
 * each. The no-argument constructor fills every slot with a default: a DefaultStrategy, a 0 size
 * and a BackAction of kind 0. build copies the twelve references into a new ColorResolver, so the
 * result shares those objects with this builder. The int constructor leaves every field null.
 */
package unnamed;

public final class ShapeModel {
   public CacheEvictor topLeftCorner;
   public CacheEvictor topRightCorner;
   public CacheEvictor bottomRightCorner;
   public CacheEvictor bottomLeftCorner;
   public ColorStateValue topLeftSize;
   public ColorStateValue topRightSize;
   public ColorStateValue bottomRightSize;
   public ColorStateValue bottomLeftSize;
   public BackAction topLeftEdge;
   public BackAction topRightEdge;
   public BackAction bottomRightEdge;
   public BackAction bottomLeftEdge;

   public ShapeModel() {
      this.topLeftCorner = new DefaultStrategy();
      this.topRightCorner = new DefaultStrategy();
      this.bottomRightCorner = new DefaultStrategy();
      this.bottomLeftCorner = new DefaultStrategy();
      this.topLeftSize = new FloatValue(0.0F);
      this.topRightSize = new FloatValue(0.0F);
      this.bottomRightSize = new FloatValue(0.0F);
      this.bottomLeftSize = new FloatValue(0.0F);
      this.topLeftEdge = new BackAction((byte) 0);
      this.topRightEdge = new BackAction((byte) 0);
      this.bottomRightEdge = new BackAction((byte) 0);
      this.bottomLeftEdge = new BackAction((byte) 0);
   }

   public final ColorResolver build() {
      // Copies field by field with no checks, so a field left null by the int constructor reaches
      // the result as null.
      ColorResolver model = new ColorResolver(0);
      CacheEvictor corner = this.topLeftCorner;
      model.topLeftCorner = corner;
      corner = this.topRightCorner;
      model.topRightCorner = corner;
      corner = this.bottomRightCorner;
      model.bottomRightCorner = corner;
      corner = this.bottomLeftCorner;
      model.bottomLeftCorner = corner;
      ColorStateValue size = this.topLeftSize;
      model.topLeftSize = size;
      size = this.topRightSize;
      model.topRightSize = size;
      size = this.bottomRightSize;
      model.bottomRightSize = size;
      size = this.bottomLeftSize;
      model.bottomLeftSize = size;
      BackAction edge = this.topLeftEdge;
      model.topLeftEdge = edge;
      edge = this.topRightEdge;
      model.topRightEdge = edge;
      edge = this.bottomRightEdge;
      model.bottomRightEdge = edge;
      edge = this.bottomLeftEdge;
      model.bottomLeftEdge = edge;
      return model;
   }

   /**
    * All twelve fields stay null until assigned.
    */
   public ShapeModel(int i) {
   }
}
