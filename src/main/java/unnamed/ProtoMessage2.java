/*
 * Protobuf-lite message with an index, a kind number and one payload slot that holds a
 * SummaryPayload (case 3) or a DetailPayload (case 4). Static setters write the fields and set
 * presence bits: 1 for index and 2 for kind. The default instance is registered at class load, and
 * dynamicMethod uses it as the prototype for schema info, builders and the default lookup.
 */
package unnamed;

public final class ProtoMessage2 extends ProtoLiteMessage {
   private static final ProtoMessage2 DEFAULT_INSTANCE = new ProtoMessage2();
   private int bitField;
   private Object payload;
   private int index;
   private int kind;
   private int payloadCase = 0;

   static {
      ProtoLiteMessage.registerDefaultInstance(ProtoMessage2.class, DEFAULT_INSTANCE);
   }

   public static void setIndex(ProtoMessage2 message, int value) {
      // Stored as one less than the given value; e.g. setIndex(m, 3) stores 2.
      message.index = value - 1;
      message.bitField |= 1;
   }

   public static MessageWrapper newBuilder() {
      return ((MessageWrapper)DEFAULT_INSTANCE.createBuilder());
   }

   public static void setKind(ProtoMessage2 message, MessageKind kind) {
      message.kind = kind.number;
      message.bitField |= 2;
   }

   public static void setDetailPayload(ProtoMessage2 message, DetailPayload payload) {
      message.payload = payload;
      // Both payload setters share one field, so setting either replaces whichever was set before
      // and updates payloadCase.
      message.payloadCase = 4;
   }

   public static void setSummaryPayload(ProtoMessage2 message, SummaryPayload payload) {
      message.payload = payload;
      message.payloadCase = 3;
   }

   @Override
   public final Object dynamicMethod(int method) {
      // Switches on method minus one: method 1 returns the byte 1, method 3 the raw schema info, 4
      // a new message, 5 a builder on the default instance, 6 the default instance, and any other
      // number throws.
      switch(method - 1) {
         case 0:
            return Byte.valueOf((byte)1);
         case 2:
            Object[] objects = new Object[]{"", "", "", "", ProtoEnumVerifiers.indexVerifier, InlinePayload.class, SummaryPayload.class, DetailPayload.class, "", ProtoEnumVerifiers.kindVerifier};
            ProtoRawInfo info = new ProtoRawInfo(DEFAULT_INSTANCE, "", objects);
            return info;
         case 3:
            return new ProtoMessage2();
         case 4:
            return new MessageWrapper(DEFAULT_INSTANCE);
         case 5:
            return DEFAULT_INSTANCE;
         default:
            throw null;
      }
   }

   public final DetailPayload getPayloadDetail() {
      if(this.payloadCase == 4) {
         return (DetailPayload)this.payload;
      }

      // Returns DetailPayload's default instance whenever the slot holds another case or nothing.
      return DetailPayload.getDefaultInstance();
   }
}
