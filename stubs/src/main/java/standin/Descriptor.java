/*
 * Part of the stand-in host: the modules of the plug-in descriptor, atlassian-plugin.xml, as the
 * host reads them to load the plug-in.
 */
package standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Descriptor {

	/** An xwork action: its class, the method it runs and its results by name. */
	public record Action(Class<?> type, String method, Map<String, Result> results) {
	}

	/** An action result: "velocity" with a template, or "redirect" with a location. */
	public record Result(String type, String location) {
	}

	/** A web item: where it shows, its label key, its link and the condition that shows it. */
	public record WebItem(String section, String labelKey, String link, Class<?> condition) {
	}

	public final Map<String, Action> actions = new HashMap<String, Action>();
	public final Map<String, Class<?>> macros = new HashMap<String, Class<?>>();
	public final Map<String, Class<?>> components = new HashMap<String, Class<?>>();
	public final Map<String, Class<?>> contextItems = new HashMap<String, Class<?>>();
	public final Map<String, Class<?>> cqlFields = new HashMap<String, Class<?>>();
	public final Map<String, Long> jobs = new HashMap<String, Long>();
	public final List<Class<?>> extractors = new ArrayList<Class<?>>();
	public final List<WebItem> webItems = new ArrayList<WebItem>();
	public final List<String> i18n = new ArrayList<String>();

	public Descriptor(InputStream xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
		for (Element resource : children(root, "resource")) {
			if (resource.getAttribute("type").equals("i18n")) {
				i18n.add(resource.getAttribute("location"));
			}
		}
		for (Element component : children(root, "component")) {
			components.put(component.getAttribute("key"), type(component));
		}
		for (Element item : children(root, "velocity-context-item")) {
			contextItems.put(item.getAttribute("context-key"), type(item));
		}
		for (Element field : children(root, "cql-query-field")) {
			cqlFields.put(field.getAttribute("fieldName"), type(field));
		}
		for (Element extractor : children(root, "extractor2")) {
			extractors.add(type(extractor));
		}
		for (Element job : children(root, "job-config")) {
			jobs.put(children(job, "job").get(0).getAttribute("key"),
					Long.parseLong(children(job, "schedule").get(0).getAttribute("repeat-interval")));
		}
		for (Element macro : children(root, "xhtml-macro")) {
			macros.put(macro.getAttribute("name"), type(macro));
		}
		for (Element item : children(root, "web-item")) {
			List<Element> conditions = children(item, "condition");
			// Only the web item's first direct condition element is kept, and conditions grouped
			// under a conditions element are not read; the host combines every condition of the
			// item.
			webItems.add(new WebItem(item.getAttribute("section"),
					children(item, "label").get(0).getAttribute("key"), children(item, "link").get(0).getTextContent(),
					conditions.isEmpty() ? null : type(conditions.get(0))));
		}
		for (Element xwork : children(root, "xwork")) {
			for (Element pkg : children(xwork, "package")) {
				Map<String, Result> global = results(children(pkg, "global-results"));
				for (Element action : children(pkg, "action")) {
					Map<String, Result> results = new HashMap<String, Result>(global);
					results.putAll(results(List.of(action)));
					String method = action.getAttribute("method");
					actions.put(pkg.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action",
							new Action(type(action), method.isEmpty() ? "execute" : method, results));
				}
			}
		}
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> elements = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(name)) {
				elements.add((Element) nodes.item(i));
			}
		}
		return elements;
	}

	private static Map<String, Result> results(List<Element> parents) {
		Map<String, Result> results = new HashMap<String, Result>();
		for (Element parent : parents) {
			for (Element result : children(parent, "result")) {
				results.put(result.getAttribute("name"),
						new Result(result.getAttribute("type"), result.getTextContent().trim()));
			}
		}
		return results;
	}

	private static Class<?> type(Element element) throws ClassNotFoundException {
		return Class.forName(element.getAttribute("class"));
	}
}
