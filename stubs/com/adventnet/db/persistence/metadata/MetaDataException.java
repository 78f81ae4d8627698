// Stand-in for the host framework's table metadata failure (e.g. a table whose primary key cannot be read).
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {

    public MetaDataException(String message) {
        super(message);
    }

    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
