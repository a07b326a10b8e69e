/* Stand-in for the host platform's ORM: data sets of flat query rows from the in-memory store, with paging. */
package kd.bos.orm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Queries;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        // Rows come from scanning the in-memory store through Queries; the host's ORM runs a
        // database query instead.
        return new DataSet(Queries.query(entityName, selectFields, filters, orderBy));
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
                                int from, int length) {
        List<DynamicObject> rows = Queries.query(entityName, selectFields, filters, orderBy);
        int start = Math.min(Math.max(from, 0), rows.size());
        return new DataSet(rows.subList(start, length < 0 ? rows.size() : Math.min(rows.size(), start + length)));
    }
}
