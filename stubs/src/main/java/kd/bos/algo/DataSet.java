// Stand-in for the platform's kd.bos.algo.DataSet: rows read one after another.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    /** How many rows (or distinct values of the field) the data set holds. */
    int count(String field, boolean distinct);

    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
