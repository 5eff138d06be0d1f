/*
 * Contract with three operations: report a data class, encode an object, and decode a File back
 * into an object.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public interface FileCodec
{
    Class getDataClass();
    void encode(Object s) throws IOException;
    Object decode(File file) throws FileNotFoundException;
}
