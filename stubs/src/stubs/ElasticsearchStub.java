// A stand-in for an Elasticsearch server, for the tests and the example: not the real engine.
// It holds each file FOLDER/INDEX.json, an object {"document id": source, ...}, as the documents of index INDEX,
// and answers POST /INDEX/_search and /INDEX/_count, evaluating the queries bool (must, should), term, match, ids and range
// on those documents, with sort, from and size. Term compares whole values, match ignores case, range compares text to gte and lte.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ElasticsearchStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;

    private final File folder;

    public ElasticsearchStub(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ElasticsearchStub stub = new ElasticsearchStub(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Elasticsearch stand-in on http://localhost:" + stub.getPort() + " serving " + args[1]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        ObjectNode answer = MAPPER.createObjectNode();
        int status = 200;
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            File index = new File(folder, path.length == 3 ? path[1] + ".json" : "");
            if (!index.isFile() || !path[2].matches("_search|_count")) {
                throw new IllegalArgumentException("not served: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            }
            JsonNode request = MAPPER.readTree(exchange.getRequestBody());
            List<Map.Entry<String, JsonNode>> found = new ArrayList<>();
            MAPPER.readTree(index).fields().forEachRemaining(doc -> {
                if (matches(request.path("query"), doc.getKey(), doc.getValue())) {
                    found.add(doc);
                }
            });
            answer.putObject("_shards").put("total", 1).put("successful", 1).put("failed", 0);
            if (path[2].equals("_count")) {
                answer.put("count", found.size());
            } else {
                // With no sort, hits keep file order, and sort keys compare as text, so 10 sorts
                // before 9; Elasticsearch orders by score by default and sorts by mapped type.
                Comparator<Map.Entry<String, JsonNode>> order = (a, b) -> 0;
                for (JsonNode sort : request.path("sort")) {
                    String field = sort.fieldNames().next();
                    Comparator<Map.Entry<String, JsonNode>> byField = Comparator.comparing(doc -> doc.getValue().path(field).asText());
                    order = order.thenComparing("desc".equals(sort.path(field).path("order").asText()) ? byField.reversed() : byField);
                }
                found.sort(order);
                // A window past the end is clamped here, while Elasticsearch by default rejects
                // from plus size above 10000.
                int from = Math.min(request.path("from").asInt(0), found.size());
                int to = Math.min(from + request.path("size").asInt(10), found.size());
                answer.put("took", 1).put("timed_out", false);
                ObjectNode hits = answer.putObject("hits");
                // Always exact with eq here; Elasticsearch by default stops counting at 10000 and
                // then reports gte.
                hits.putObject("total").put("value", found.size()).put("relation", "eq");
                ArrayNode list = hits.putArray("hits");
                for (Map.Entry<String, JsonNode> doc : found.subList(from, to)) {
                    list.addObject().put("_index", path[1]).put("_id", doc.getKey()).put("_score", 1.0).set("_source", doc.getValue());
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            answer.removeAll().put("status", status).putObject("error").put("type", "stub_exception").put("reason", e.getMessage());
        }
        byte[] body = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private boolean matches(JsonNode query, String id, JsonNode doc) {
        if (query.isMissingNode()) {
            return true;
        }
        String kind = query.fieldNames().next();
        JsonNode clause = query.get(kind);
        switch (kind) {
            case "bool":
                // Only must and should are read; filter and must_not are ignored here, unlike
                // Elasticsearch.
                for (JsonNode must : clause.path("must")) {
                    if (!matches(must, id, doc)) {
                        return false;
                    }
                }
                if (!clause.has("should") || clause.has("must")) {
                    return true;
                }
                for (JsonNode should : clause.path("should")) {
                    if (matches(should, id, doc)) {
                        return true;
                    }
                }
                return false;
            case "ids":
                for (JsonNode value : clause.path("values")) {
                    if (value.asText().equals(id)) {
                        return true;
                    }
                }
                return false;
            case "term":
            case "match":
                String field = clause.fieldNames().next();
                JsonNode argument = clause.get(field);
                String wanted = argument.isObject() ? argument.path(kind.equals("term") ? "value" : "query").asText() : argument.asText();
                // Match needs the whole value to equal the query apart from case, unlike
                // Elasticsearch, which analyzes text fields and matches any shared term.
                boolean ignoreCase = kind.equals("match") || argument.path("case_insensitive").asBoolean();
                JsonNode value = doc.path(field);
                for (JsonNode one : value.isArray() ? value : List.of(value)) {
                    if (one.isValueNode() && (ignoreCase ? one.asText().equalsIgnoreCase(wanted) : one.asText().equals(wanted))) {
                        return true;
                    }
                }
                return false;
            case "range":
                String key = clause.fieldNames().next();
                String text = doc.path(key).asText();
                return doc.has(key) && text.compareTo(clause.get(key).path("gte").asText(text)) >= 0 && text.compareTo(clause.get(key).path("lte").asText(text)) <= 0;
            default:
                throw new IllegalArgumentException("query not served: " + kind);
        }
    }
}
