/*
 * Stand-in for a MongoDB server, for trying and testing the portal on a machine without one.
 * This file: what the portal needs on top of mongo-java-server's in-memory backend (sign-in,
 * views, the pipeline stages it lacks, capped create).
 */
package drasatro.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import de.bwaldvogel.mongo.backend.DefaultQueryMatcher;
import de.bwaldvogel.mongo.backend.InMemoryCursor;
import de.bwaldvogel.mongo.backend.QueryResult;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.backend.aggregation.Aggregation;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.oplog.Oplog;
import de.bwaldvogel.mongo.wire.message.MongoQuery;
import io.netty.channel.Channel;

/**
 * Every command passes through {@link #handleCommand}, before the library routes it. Here:
 * <ol>
 * <li>SCRAM-SHA-256 sign-in (saslStart/saslContinue) for one user on one database; a connection that
 * has not signed in may only do the handshake and the sign-in, anything else gets 13 Unauthorized;</li>
 * <li>views ({@code create} with viewOn/pipeline), listed by listCollections, read by find and aggregate
 * through their pipeline, refused (166) for writes and indexes;</li>
 * <li>every aggregate runs through {@link Pipelines} (adds $set, fixes $lookup and $addFields);</li>
 * <li>{@code create} of a capped collection makes an ordinary one (the library refuses capped).</li>
 * </ol>
 * Everything else is the library's.
 */
public final class StandInBackend extends MemoryBackend {

    /** Commands a connection may run before it has signed in. */
    private static final Set<String> OPEN_COMMANDS = Set.of("ismaster", "hello", "buildinfo", "ping", "whatsmyuri",
            "saslstart", "saslcontinue", "endsessions");

    /** Commands that MongoDB refuses on a view with 166 CommandNotSupportedOnView. */
    private static final Set<String> NOT_ON_VIEWS = Set.of("insert", "update", "delete", "findandmodify",
            "createindexes", "dropindexes", "listindexes", "collmod", "validate", "collstats");

    private static final int DEFAULT_BATCH_SIZE = 101;

    private static final AtomicInteger CONNECTION_IDS = new AtomicInteger();

    record View(String viewOn, List<Document> pipeline) {
    }

    private static final class Session {
        final int connectionId = CONNECTION_IDS.incrementAndGet();
        volatile boolean authenticated;
        Scram.Conversation conversation;
    }

    private final String authDb;
    private final Scram scram;
    private final Pipelines pipelines = new Pipelines(this);
    private final Map<Channel, Session> sessions = new ConcurrentHashMap<>();
    /** Views by "db.name". */
    private final Map<String, View> views = new ConcurrentHashMap<>();

    public StandInBackend(String user, String password, String authDb) {
        this.authDb = authDb;
        this.scram = new Scram(user, password);
    }

    View view(String db, String name) {
        return views.get(db + "." + name);
    }

    Oplog oplog() {
        return oplog;
    }

    @Override
    public Document handleCommand(Channel channel, String db, String command, Document query) {
        String cmd = command.toLowerCase(Locale.ROOT);
        Session session = sessions.computeIfAbsent(channel, c -> new Session());
        switch (cmd) {
            case "saslstart":
                return saslStart(session, db, query);
            case "saslcontinue":
                return saslContinue(session, query);
            case "ismaster":
            case "hello": {
                Document reply = super.handleCommand(channel, db, "ismaster", query);
                if (cmd.equals("hello")) {
                    reply.put("isWritablePrimary", Boolean.TRUE);
                }
                // with a connectionId the driver skips its extra getlasterror round trip
                reply.put("connectionId", session.connectionId);
                return reply;
            }
            case "endsessions":
                // endSessions is acknowledged and nothing else is done, while MongoDB ends the
                // sessions it lists.
                return ok(new Document());
            default:
                break;
        }
        // Once signed in, a connection may run any command on any database, while MongoDB would
        // also check the signed-in user's roles.
        if (!OPEN_COMMANDS.contains(cmd) && !session.authenticated) {
            throw new MongoServerError(13, "Unauthorized", "command " + command + " requires authentication");
        }

        Object target = query.get(command);
        String name = target instanceof String ? (String) target : null;
        View view = name == null ? null : view(db, name);
        switch (cmd) {
            case "create":
                return create(channel, db, command, name, query);
            case "listcollections":
                return listCollections(channel, db, command, query);
            case "find":
                if (view != null) {
                    return findOnView(db, name, query);
                }
                break;
            case "aggregate":
                if (name != null) {
                    return aggregate(db, name, query);
                }
                break;
            case "drop":
                if (view != null) {
                    views.remove(db + "." + name);
                    return ok(new Document("ns", db + "." + name));
                }
                break;
            case "dropdatabase":
                views.keySet().removeIf(key -> key.startsWith(db + "."));
                break;
            case "getmore":
                if (!(query.get("batchSize") instanceof Number)) {
                    // no batchSize: the rest of the cursor (the library would fail on 0)
                    query = query.clone();
                    query.put("batchSize", Integer.MAX_VALUE);
                }
                break;
            default:
                if (view != null && NOT_ON_VIEWS.contains(cmd)) {
                    throw new MongoServerError(166, "CommandNotSupportedOnView",
                            "Namespace " + db + "." + name + " is a view, not a collection");
                }
                break;
        }
        return super.handleCommand(channel, db, command, query);
    }

    /** Legacy OP_QUERY reads (not used by the 5.x driver) are held to the same sign-in rule. */
    @Override
    public QueryResult handleQuery(MongoQuery query) {
        Session session = sessions.get(query.getChannel());
        if (session == null || !session.authenticated) {
            throw new MongoServerError(13, "Unauthorized", "query on " + query.getFullCollectionName() + " requires authentication");
        }
        return super.handleQuery(query);
    }

    @Override
    public void handleClose(Channel channel) {
        sessions.remove(channel);
        super.handleClose(channel);
    }

    // ---- sign-in

    private Document saslStart(Session session, String db, Document query) {
        session.authenticated = false;
        session.conversation = null;
        Object mechanism = query.get("mechanism");
        if (!Scram.MECHANISM.equals(mechanism)) {
            throw new MongoServerError(334, "MechanismUnavailable",
                    "Received authentication for mechanism " + mechanism + " which is not enabled");
        }
        if (!authDb.equals(db)) {
            throw Scram.failed(); // the only user lives in the portal's database
        }
        Object options = query.get("options");
        boolean skipEmptyExchange = options instanceof Document && Utils.isTrue(((Document) options).get("skipEmptyExchange"));
        Scram.Conversation conversation = scram.start(payload(query), skipEmptyExchange);
        session.conversation = conversation;
        return saslReply(false, conversation.serverFirst.getBytes(StandardCharsets.UTF_8));
    }

    private Document saslContinue(Session session, Document query) {
        Scram.Conversation conversation = session.conversation;
        if (conversation == null || !Integer.valueOf(1).equals(toInt(query.get("conversationId")))) {
            throw new MongoServerError(17, "ProtocolError", "No SASL session state found");
        }
        if (conversation.proofChecked) {
            // the empty exchange a client sends when it did not ask to skip it
            session.conversation = null;
            session.authenticated = true;
            return saslReply(true, new byte[0]);
        }
        byte[] serverFinal;
        try {
            serverFinal = scram.finish(conversation, payload(query));
        } catch (MongoServerError e) {
            session.conversation = null;
            throw e;
        }
        if (conversation.skipEmptyExchange) {
            session.conversation = null;
            session.authenticated = true;
            return saslReply(true, serverFinal);
        }
        return saslReply(false, serverFinal);
    }

    private static byte[] payload(Document query) {
        Object payload = query.get("payload");
        if (payload instanceof BinData) {
            return ((BinData) payload).getData();
        }
        if (payload instanceof String) {
            return ((String) payload).getBytes(StandardCharsets.UTF_8);
        }
        throw Scram.failed();
    }

    private static Integer toInt(Object value) {
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
    }

    private static Document saslReply(boolean done, byte[] payload) {
        Document reply = new Document("conversationId", 1);
        reply.put("done", done);
        reply.put("payload", new BinData(payload));
        return ok(reply);
    }

    // ---- create, listCollections

    private Document create(Channel channel, String db, String command, String name, Document query) {
        if (name == null) {
            throw new MongoServerError(2, "BadValue", "collection name has invalid type");
        }
        boolean exists = views.containsKey(db + "." + name) || resolveDatabase(db).resolveCollection(name, false) != null;
        if (query.containsKey("viewOn")) {
            Object viewOn = query.get("viewOn");
            if (!(viewOn instanceof String) || ((String) viewOn).isEmpty()) {
                throw new MongoServerError(14, "TypeMismatch", "'viewOn' option must be a non-empty string");
            }
            List<Document> pipeline = query.containsKey("pipeline") ? Aggregation.parse(query.get("pipeline")) : List.of();
            if (exists || views.putIfAbsent(db + "." + name, new View((String) viewOn, List.copyOf(pipeline))) != null) {
                throw namespaceExists(db, name);
            }
            return ok(new Document());
        }
        if (exists) {
            throw namespaceExists(db, name);
        }
        // With capped, size and max dropped, the collection never removes its oldest documents, as
        // a full MongoDB capped collection would.
        Document plain = query.clone();
        plain.remove("capped"); // the library cannot make capped collections; an ordinary one does here
        plain.remove("size");
        plain.remove("max");
        return super.handleCommand(channel, db, command, plain);
    }

    private static MongoServerError namespaceExists(String db, String name) {
        return new MongoServerError(48, "NamespaceExists", "Collection " + db + "." + name + " already exists.");
    }

    @SuppressWarnings("unchecked")
    private Document listCollections(Channel channel, String db, String command, Document query) {
        Document reply = super.handleCommand(channel, db, command, query);
        Document cursor = (Document) reply.get("cursor");
        List<Document> entries = new ArrayList<>((List<Document>) cursor.get("firstBatch"));
        views.forEach((key, view) -> {
            if (key.startsWith(db + ".")) {
                entries.add(new Document("name", key.substring(db.length() + 1))
                        .append("type", "view")
                        .append("options", new Document("viewOn", view.viewOn()).append("pipeline", view.pipeline()))
                        .append("info", new Document("readOnly", Boolean.TRUE)));
            }
        });
        Object filter = query.get("filter");
        if (filter instanceof Document && !((Document) filter).isEmpty()) {
            entries.removeIf(entry -> !new DefaultQueryMatcher().matches(entry, (Document) filter));
        }
        if (Utils.isTrue(query.get("nameOnly"))) {
            entries.replaceAll(entry -> new Document("name", entry.get("name")).append("type", entry.get("type")));
        }
        cursor.put("firstBatch", entries);
        return reply;
    }

    // ---- reads through pipelines

    private Document aggregate(String db, String name, Document query) {
        List<Document> pipeline = Aggregation.parse(query.get("pipeline"));
        // A cursor document is required even when explain is given, while MongoDB answers an
        // explain without one. Options such as allowDiskUse, collation or maxTimeMS are not read
        // here.
        if (!(query.get("cursor") instanceof Document)) {
            throw new MongoServerError(9, "FailedToParse",
                    "The 'cursor' option is required, except for aggregate with the explain argument");
        }
        Document cursor = (Document) query.get("cursor");
        List<Document> result = pipelines.read(db, name, pipeline).collect(Collectors.toList());
        return cursorReply(db + "." + name, result, batchSize(cursor.get("batchSize")), false);
    }

    private Document findOnView(String db, String name, Document query) {
        List<Document> stages = new ArrayList<>();
        // Only filter, sort, skip, limit, projection, singleBatch and batchSize shape a find on a
        // view, so options such as hint, collation or maxTimeMS have no effect.
        Document filter = (Document) query.get("filter");
        if (filter != null && !filter.isEmpty()) {
            stages.add(new Document("$match", filter));
        }
        Document sort = (Document) query.get("sort");
        if (sort != null && !sort.isEmpty()) {
            stages.add(new Document("$sort", sort));
        }
        long skip = query.get("skip") instanceof Number ? ((Number) query.get("skip")).longValue() : 0;
        if (skip > 0) {
            stages.add(new Document("$skip", skip));
        }
        long limit = query.get("limit") instanceof Number ? ((Number) query.get("limit")).longValue() : 0;
        if (limit != 0) {
            stages.add(new Document("$limit", Math.abs(limit)));
        }
        Document projection = (Document) query.get("projection");
        if (projection != null && !projection.isEmpty()) {
            stages.add(new Document("$project", projection));
        }
        List<Document> result = pipelines.read(db, name, stages).collect(Collectors.toList());
        boolean singleBatch = Utils.isTrue(query.get("singleBatch")) || limit < 0;
        return cursorReply(db + "." + name, result, batchSize(query.get("batchSize")), singleBatch);
    }

    private static int batchSize(Object requested) {
        return requested instanceof Number ? Math.max(0, ((Number) requested).intValue()) : DEFAULT_BATCH_SIZE;
    }

    /** First batch now; the rest, if any, goes to a cursor that the library's getMore serves. */
    private Document cursorReply(String ns, List<Document> result, int batchSize, boolean singleBatch) {
        // Batches are cut by document count only, while MongoDB also ends a batch before the reply
        // passes its 16 MB limit.
        int firstSize = singleBatch ? result.size() : Math.min(batchSize, result.size());
        long cursorId = 0L;
        if (firstSize < result.size()) {
            cursorId = getCursorRegistry().generateCursorId();
            getCursorRegistry().add(new InMemoryCursor(cursorId, new ArrayList<>(result.subList(firstSize, result.size()))));
        }
        Document cursor = new Document("id", cursorId)
                .append("ns", ns)
                .append("firstBatch", new ArrayList<>(result.subList(0, firstSize)));
        return ok(new Document("cursor", cursor));
    }

    private static Document ok(Document reply) {
        reply.put("ok", 1.0);
        return reply;
    }
}
