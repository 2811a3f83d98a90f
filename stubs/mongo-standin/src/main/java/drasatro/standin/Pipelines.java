/*
 * Stand-in for a MongoDB server, for trying and testing the portal on a machine without one.
 * This file: runs aggregation pipelines, on collections and on views.
 */
package drasatro.standin;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.backend.Missing;
import de.bwaldvogel.mongo.backend.aggregation.Aggregation;
import de.bwaldvogel.mongo.backend.aggregation.Expression;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

/**
 * Most stages are the library's own. Three are done here, with MongoDB's semantics, because the
 * library lacks them or gets them wrong for the portal's pipelines:
 * <ul>
 * <li>{@code $set} (missing in the library) and {@code $addFields}: a dotted key is a path, arrays on
 * the way get the field in each element, and every value is computed from the input document;</li>
 * <li>{@code $lookup} with localField/foreignField: localField may run through arrays
 * ({@code buildingObject.companyID}), {@code as} may be dotted, and {@code from} may be a view.</li>
 * </ul>
 */
final class Pipelines {

    /** Views on views are followed to at most this depth, as in MongoDB. */
    private static final int MAX_VIEW_DEPTH = 20;

    private final StandInBackend backend;

    Pipelines(StandInBackend backend) {
        this.backend = backend;
    }

    /**
     * The documents of collection or view {@code name} after {@code pipeline}. On a view, the view's
     * pipeline runs first, on its source. A collection that does not exist has no documents.
     */
    Stream<Document> read(String db, String name, List<Document> pipeline) {
        List<Document> stages = new ArrayList<>(pipeline);
        String source = name;
        for (int depth = 0; ; depth++) {
            StandInBackend.View view = backend.view(db, source);
            if (view == null) {
                break;
            }
            if (depth == MAX_VIEW_DEPTH) {
                throw new MongoServerError(149, "ViewDepthLimitExceeded", "View depth too deep or view cycle detected");
            }
            stages.addAll(0, view.pipeline());
            source = view.viewOn();
        }
        MongoCollection<?> collection = backend.resolveDatabase(db).resolveCollection(source, false);
        Stream<Document> input = collection == null ? Stream.empty() : collection.queryAllAsStream();
        return run(db, collection, input, stages);
    }

    private Stream<Document> run(String db, MongoCollection<?> collection, Stream<Document> input, List<Document> pipeline) {
        MongoDatabase database = backend.resolveDatabase(db);
        Stream<Document> stream = input;
        List<Document> libraryStages = new ArrayList<>();
        for (Document stage : pipeline) {
            if (stage.size() != 1) {
                throw new MongoServerError(40323, "A pipeline stage specification object must contain exactly one field.");
            }
            String name = stage.keySet().iterator().next();
            Object spec = stage.get(name);
            boolean own = name.equals("$set") || name.equals("$addFields")
                    || (name.equals("$lookup") && spec instanceof Document && !((Document) spec).containsKey("pipeline"));
            if (!own) {
                libraryStages.add(stage);
                continue;
            }
            stream = runLibraryStages(stream, libraryStages, database, collection);
            libraryStages = new ArrayList<>();
            stream = name.equals("$lookup") ? lookup(db, (Document) spec, stream) : addFields(name, spec, stream);
        }
        return runLibraryStages(stream, libraryStages, database, collection);
    }

    private Stream<Document> runLibraryStages(Stream<Document> stream, List<Document> stages, MongoDatabase database,
            MongoCollection<?> collection) {
        if (stages.isEmpty()) {
            return stream;
        }
        return Aggregation.fromPipeline(stages, backend::resolveDatabase, database, collection, backend.oplog())
                .runStagesAsStream(stream);
    }

    // ---- $set / $addFields

    private static Stream<Document> addFields(String stageName, Object spec, Stream<Document> stream) {
        if (!(spec instanceof Document) || ((Document) spec).isEmpty()) {
            throw new MongoServerError(40177, "Invalid " + stageName + " :: caused by :: specification must be a non-empty object");
        }
        List<Map.Entry<String, Object>> fields = new ArrayList<>();
        flattenSpec("", (Document) spec, fields);
        return stream.map(input -> {
            List<Object> values = new ArrayList<>();
            for (Map.Entry<String, Object> field : fields) {
                values.add(Expression.evaluateDocument(field.getValue(), input));
            }
            Document output = input.cloneDeeply();
            for (int i = 0; i < fields.size(); i++) {
                setPath(output, fields.get(i).getKey().split("\\."), 0, values.get(i));
            }
            return output;
        });
    }

    /** {@code {a: {b: expr}}} (no operator inside) means the same as {@code {"a.b": expr}}. */
    private static void flattenSpec(String prefix, Document spec, List<Map.Entry<String, Object>> out) {
        for (Map.Entry<String, Object> entry : spec.entrySet()) {
            String path = prefix + entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Document && !((Document) value).isEmpty()
                    && !((Document) value).keySet().iterator().next().startsWith("$")) {
                flattenSpec(path + ".", (Document) value, out);
            } else {
                out.add(new AbstractMap.SimpleEntry<>(path, value)); // value may be null
            }
        }
    }

    /**
     * Sets parts[i..] below {@code target}. An array on the way gets the rest of the path in each
     * element (a non-document element becomes a new document); a missing or scalar intermediate
     * becomes a new document; a Missing value removes the field.
     */
    private static void setPath(Document target, String[] parts, int i, Object value) {
        String key = parts[i];
        if (i == parts.length - 1) {
            if (value instanceof Missing) {
                target.remove(key);
            } else {
                target.put(key, copy(value));
            }
            return;
        }
        target.put(key, descend(target.get(key), parts, i + 1, value));
    }

    private static Object descend(Object node, String[] parts, int i, Object value) {
        if (node instanceof List) {
            List<Object> elements = new ArrayList<>();
            for (Object element : (List<?>) node) {
                elements.add(descend(element, parts, i, value));
            }
            return elements;
        }
        Document document = node instanceof Document ? (Document) node : new Document();
        setPath(document, parts, i, value);
        return document;
    }

    // ---- $lookup (localField / foreignField form)

    private Stream<Document> lookup(String db, Document spec, Stream<Document> stream) {
        String from = requireString(spec, "from");
        String localField = requireString(spec, "localField");
        String foreignField = requireString(spec, "foreignField");
        String as = requireString(spec, "as");
        for (String key : spec.keySet()) {
            if (!List.of("from", "localField", "foreignField", "as").contains(key)) {
                throw new MongoServerError(9, "FailedToParse", "unknown argument to $lookup: " + key);
            }
        }
        String[] localPath = localField.split("\\.");
        return stream.map(input -> {
            List<Object> values = new ArrayList<>();
            collectValues(input, localPath, 0, values);
            if (values.isEmpty()) {
                values.add(null); // a missing localField matches a null or missing foreignField
            }
            Document match = new Document("$match", new Document(foreignField, new Document("$in", values)));
            List<Document> joined = read(db, from, List.of(match)).map(Document::cloneDeeply).collect(Collectors.toList());
            Document output = input.cloneDeeply();
            setPlainPath(output, as, joined);
            return output;
        });
    }

    /** All values at {@code path}, running through arrays on the way; an array at the end gives its elements. */
    private static void collectValues(Object node, String[] path, int i, List<Object> out) {
        if (node instanceof List) {
            for (Object element : (List<?>) node) {
                if (i == path.length) {
                    out.add(element);
                } else if (element instanceof Document) {
                    collectValues(element, path, i, out);
                }
            }
        } else if (i == path.length) {
            out.add(node);
        } else if (node instanceof Document && ((Document) node).containsKey(path[i])) {
            collectValues(((Document) node).get(path[i]), path, i + 1, out);
        }
    }

    /** As MongoDB does for {@code as}: a dotted path, where any non-document on the way is replaced by a document. */
    private static void setPlainPath(Document target, String path, Object value) {
        String[] parts = path.split("\\.");
        Document current = target;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = current.get(parts[i]);
            if (!(child instanceof Document)) {
                child = new Document();
                current.put(parts[i], child);
            }
            current = (Document) child;
        }
        current.put(parts[parts.length - 1], value);
    }

    private static String requireString(Document spec, String key) {
        Object value = spec.get(key);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new MongoServerError(9, "FailedToParse", "$lookup needs a non-empty string '" + key + "'");
        }
        return (String) value;
    }

    /** A value placed in several documents (or array elements) must not be shared between them. */
    private static Object copy(Object value) {
        if (value instanceof Document || value instanceof List) {
            return new Document("v", value).cloneDeeply().get("v");
        }
        return value;
    }
}
