/*
 * Contract for turning a byte array into an object and reporting that object's class.
 */
package unnamed;

public interface Deserializer {
    Object deserialize(byte[] data);

    Class<?> getValueClass();
}
