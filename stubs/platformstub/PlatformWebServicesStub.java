package platformstub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

/**
 * Stand-in for the platform server's web services, which can't be had here. Serves POST
 * /processExpand and POST /cvExpandV2 on localhost from a model file of references, instances
 * (parent: the reference they sit under) and links. Arguments: the model file and the port.
 * Left out of the war.
 */
@SuppressWarnings("unchecked")
public class PlatformWebServicesStub {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static void main(String[] args) throws IOException {
		Map<String, Object> model = MAPPER.readValue(new File(args[0]), Map.class);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
		serve(server, "/processExpand", request -> processExpand(model, request));
		serve(server, "/cvExpandV2", request -> cvExpand(model, request));
		server.start();
	}

	private static void serve(HttpServer server, String path, Function<Map<String, Object>, Object> service) {
		server.createContext(path, exchange -> {
			int status = 200;
			byte[] body;
			try {
				body = MAPPER.writeValueAsBytes(service.apply(MAPPER.readValue(exchange.getRequestBody(), Map.class)));
			} catch (NoSuchElementException e) {
				status = 404;
				body = e.getMessage().getBytes(StandardCharsets.UTF_8);
			} catch (RuntimeException | IOException e) {
				status = 400;
				body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	/**
	 * The process reference, its instances as stored, their references and the links between them;
	 * with addMBOM, the mfg item expanded at all levels.
	 */
	private static Object processExpand(Map<String, Object> model, Map<String, Object> request) {
		Map<String, Object> process = reference(model, request.get("mfgProcessId"), "process");
		reference(model, request.get("mfgId"), "mfg");
		List<Map<String, Object>> instances = children(model, List.of(process.get("id")));
		List<Object> ids = instances.stream().map(instance -> instance.get("id")).toList();
		Map<String, Object> answer = expansion(model, null, instances, null);
		answer.put("id", process.get("id"));
		answer.put("name", process.get("name"));
		answer.put("scope", process.get("scope"));
		answer.put("links", list(model, "links").stream()
				.filter(link -> ids.contains(link.get("from")) && ids.contains(link.get("to"))).toList());
		if (Boolean.TRUE.equals(request.get("addMBOM"))) {
			answer.put("mbom", expansion(model, request.get("mfgId"), levels(model, request.get("mfgId"), 0), null));
		}
		return answer;
	}

	/**
	 * The instances below root down to depth levels (0: all), or just those named in the paths.
	 */
	private static Object cvExpand(Map<String, Object> model, Map<String, Object> request) {
		Object root = reference(model, request.get("root"), "root").get("id");
		List<Map<String, Object>> instances;
		if (null != request.get("paths")) {
			Set<Object> ids = new LinkedHashSet<>();
			for (Map<String, Object> path : (List<Map<String, Object>>) request.get("paths")) {
				ids.addAll((List<Object>) path.get("path"));
			}
			instances = list(model, "instances").stream().filter(instance -> ids.contains(instance.get("id"))).toList();
		} else {
			instances = levels(model, root, ((Number) request.get("depth")).intValue());
		}
		return expansion(model, root, instances, (List<String>) request.get("attributes"));
	}

	private static List<Map<String, Object>> levels(Map<String, Object> model, Object root, int depth) {
		List<Map<String, Object>> found = new ArrayList<>();
		List<Object> parents = List.of(root);
		for (int level = 1; !parents.isEmpty() && (depth == 0 || level <= depth); level++) {
			List<Map<String, Object>> next = children(model, parents);
			found.addAll(next);
			parents = next.stream().map(instance -> instance.get("reference")).toList();
		}
		return found;
	}

	/**
	 * The instances and the references of root and of each instance, cut to id and the attributes
	 * when they are given.
	 */
	private static Map<String, Object> expansion(Map<String, Object> model, Object root,
			List<Map<String, Object>> instances, List<String> attributes) {
		Set<Object> referenceIds = new LinkedHashSet<>();
		if (null != root) {
			referenceIds.add(root);
		}
		instances.forEach(instance -> referenceIds.add(instance.get("reference")));
		List<Map<String, Object>> references = new ArrayList<>();
		for (Object id : referenceIds) {
			Map<String, Object> reference = reference(model, id, "reference");
			Map<String, Object> cut = new LinkedHashMap<>(reference);
			if (null != attributes) {
				cut.keySet().removeIf(key -> !key.equals("id") && !attributes.contains(key));
			}
			references.add(cut);
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("references", references);
		answer.put("instances", instances);
		return answer;
	}

	private static List<Map<String, Object>> children(Map<String, Object> model, List<Object> parents) {
		return list(model, "instances").stream().filter(instance -> parents.contains(instance.get("parent"))).toList();
	}

	private static Map<String, Object> reference(Map<String, Object> model, Object id, String kind) {
		return list(model, "references").stream().filter(reference -> reference.get("id").equals(id)).findFirst()
				.orElseThrow(() -> new NoSuchElementException("Unknown " + kind + " id: " + id));
	}

	private static List<Map<String, Object>> list(Map<String, Object> model, String key) {
		return (List<Map<String, Object>>) model.get(key);
	}
}
