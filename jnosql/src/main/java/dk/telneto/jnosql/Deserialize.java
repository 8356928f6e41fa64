/*
 * Functional contract that rebuilds a stored value from its bytes.
 */
package dk.telneto.jnosql;

import java.io.IOException;

@FunctionalInterface
public interface Deserialize {
    public abstract Object convert(byte[] data) throws IOException, ClassNotFoundException;
}
