/*
 * Lets a manager supply extra aggregation stages; by default there are none.
 */
package drasatro.portal.managers;

import java.util.Collections;
import java.util.List;

import org.bson.Document;

interface QueryAggregateWrapper {
    default List<Document> aggregateDocs() {
        return Collections.emptyList();
    }
}
