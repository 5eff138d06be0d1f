/*
 * Builder-style interface whose setters and build return ColorResolver.
 */
package unnamed;

public interface ValueBuilder
{
	ColorResolver build ();

	ColorResolver setAlpha ( final float alpha );

	ColorResolver setListener ( final ValueListener listener );

	ColorResolver setValues ( final int[] values );

	boolean isReady();
}
