/*
 * Part of the stand-in host: its web side. It runs the descriptor's actions under
 * /plugins/...*.action the way the host's Struts does (only @StrutsParameter setters are bound,
 * @PermittedMethods is checked, validate() runs before the method, a multipart request is parsed
 * by Struts into a MultiPartRequestWrapper), renders pages under /display/SPACE/Title with their
 * macros and web items, and serves attachments and the temp files the plug-in allowed. The user
 * is the one named by os_username, remembered in the session; there is no password.
 */
package standin;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.struts.httpmethod.PermittedMethods;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.struts2.ActionContext;
import org.apache.struts2.ActionSupport;
import org.apache.struts2.action.ServletRequestAware;
import org.apache.struts2.dispatcher.multipart.JakartaMultiPartRequest;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.apache.struts2.locale.LocaleProvider;

public class Web extends HttpServlet {

	private static final Pattern EXPRESSION = Pattern.compile("\\$\\{([\\w.]+)}|\\$(\\w+)\\.(\\w+)");

	private final Host host;

	Web(Host host) {
		this.host = host;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ConfluenceUser user = user(request);
		AuthenticatedUserThreadLocal.set(user);
		String path = request.getRequestURI();
		try {
			if (path.endsWith(".action")) {
				action(path, request, response);
			} else if (path.startsWith("/display/")) {
				page(path.substring("/display/".length()), request, response, user);
			} else if (path.startsWith("/download/temp/")) {
				tempFile(path.substring("/download/temp/".length()), request, response, user);
			} else if (path.startsWith("/download/attachments/")) {
				attachment(path.substring("/download/attachments/".length()), response, user);
			} else if (path.equals("/")) {
				html(response, "Stand-in host", spaces(user) + webItems(null, null, user));
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (Exception ex) {
			Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
			cause.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setContentType("text/plain;charset=UTF-8");
			response.getWriter().write("Error: " + cause);
		} finally {
			AuthenticatedUserThreadLocal.set(null);
		}
	}

	private static boolean multipart(HttpServletRequest request) {
		String type = request.getContentType();
		return type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/");
	}

	/**
	 * A multipart body is left for Struts to read, so its user is named in the query string.
	 */
	private ConfluenceUser user(HttpServletRequest request) {
		String name = null;
		if (!multipart(request)) {
			name = request.getParameter("os_username");
		} else if (request.getQueryString() != null) {
			for (String pair : request.getQueryString().split("&")) {
				if (pair.startsWith("os_username=")) {
					name = URLDecoder.decode(pair.substring("os_username=".length()), StandardCharsets.UTF_8);
				}
			}
		}
		if (name != null) {
			request.getSession().setAttribute("os_username", name);
		} else {
			name = (String) request.getSession().getAttribute("os_username");
		}
		return name == null ? null : ((UserAccessor) host.bean("userAccessor")).getUserByName(name);
	}

	// ACTIONS

	private void action(String path, HttpServletRequest servletRequest, HttpServletResponse response) throws Exception {
		Descriptor.Action config = host.descriptor.actions.get(path);
		if (config == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		Method method = config.type().getMethod(config.method());
		PermittedMethods permitted = method.getAnnotation(PermittedMethods.class);
		if (permitted != null
				&& Arrays.stream(permitted.value()).noneMatch(m -> m.name().equals(servletRequest.getMethod()))) {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}
		Object action = host.create(config.type());
		HttpServletRequest request = servletRequest;
		MultiPartRequestWrapper multipart = null;
		if (multipart(servletRequest)) {
			JakartaMultiPartRequest parser = new JakartaMultiPartRequest();
			// No upload size limit is set here, unlike Struts, whose default multipart maximum is
			// 2097152 bytes, so a request of any size is parsed.
			parser.setMaxSize("-1");
			parser.setMaxFiles("100");
			parser.setMaxStringLength("65536");
			parser.setDefaultEncoding("UTF-8");
			File saveDir = ((BootstrapManager) host.bean("bootstrapManager")).getTempDirectory();
			saveDir.mkdirs();
			request = multipart = new MultiPartRequestWrapper(parser, servletRequest, saveDir.getPath(), new LocaleProvider() {
				public Locale getLocale() {
					return Locale.ENGLISH;
				}

				public boolean isValidLocaleString(String locale) {
					return true;
				}

				public boolean isValidLocale(Locale locale) {
					return true;
				}
			}, true);
		}
		ActionContext.of().withServletRequest(request).withServletResponse(response).bind();
		try {
			bindParameters(action, request);
			if (action instanceof ServletRequestAware) {
				((ServletRequestAware) action).withServletRequest(request);
			}
			ActionSupport support = (ActionSupport) action;
			// Only validate() runs before the method; Struts' validation step also calls validate
			// followed by the method name, and runs any XML or annotation validators, neither of
			// which happens in this stub.
			support.validate();
			String result = support.hasErrors() ? ActionSupport.INPUT : (String) method.invoke(action);
			result(path, config, result, action, request, response);
		} finally {
			ActionContext.clear();
			if (multipart != null) {
				multipart.cleanUp();
			}
		}
	}

	private static void bindParameters(Object action, HttpServletRequest request) throws Exception {
		for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
			String name = parameter.getKey();
			if (name.isEmpty()) {
				continue;
			}
			// A parameter name with dots or brackets gives a setter name that no method has, so
			// nested properties are never bound here, unlike Struts, which walks getters to reach
			// them when @StrutsParameter allows that depth.
			String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			for (Method setter : action.getClass().getMethods()) {
				if (setter.getName().equals(setterName) && setter.getParameterCount() == 1
						&& setter.isAnnotationPresent(StrutsParameter.class)) {
					Object value = convert(setter.getGenericParameterTypes()[0], parameter.getValue());
					if (value != null) {
						setter.invoke(action, value);
					}
					break;
				}
			}
		}
	}

	/**
	 * As Struts converts request values: text, numbers, booleans, lists and arrays of text. A value
	 * that does not convert is not set.
	 */
	private static Object convert(Type type, String[] values) {
		String value = values.length == 0 ? "" : values[0];
		try {
			if (type == String.class) {
				return value;
			} else if (type == int.class || type == Integer.class) {
				return Integer.valueOf(value.trim());
			} else if (type == long.class || type == Long.class) {
				return Long.valueOf(value.trim());
			} else if (type == boolean.class || type == Boolean.class) {
				return "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
			} else if (type == String[].class) {
				return values;
			} else if (type.getTypeName().startsWith(List.class.getName())
					|| type.getTypeName().startsWith(Collection.class.getName())) {
				return new ArrayList<String>(Arrays.asList(values));
			}
		} catch (NumberFormatException ex) {
			// A value that does not convert is silently left unset here; Struts' default stack
			// instead records a field error, so the action returns input.
			return null;
		}
		return null;
	}

	private void result(String path, Descriptor.Action config, String result, Object action,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (result == null || ActionSupport.NONE.equals(result)) {
			return;
		}
		Descriptor.Result mapped = config.results().get(result);
		if (mapped == null) {
			throw new IllegalStateException("No result \"" + result + "\" for " + path);
		}
		if (mapped.type().equals("redirect")) {
			response.sendRedirect(expand(mapped.location(), Map.of("action", action)));
			return;
		}
		Map<String, Object> context = MacroUtils.defaultVelocityContext();
		context.put("action", action);
		context.put("req", request);
		String output = VelocityUtils.getRenderedTemplate(mapped.location(), context);
		// The content type is guessed from whether the output starts with a brace, rather than
		// taken from the result type's configuration as Struts does.
		response.setContentType((output.trim().startsWith("{") ? "application/json" : "text/html") + ";charset=UTF-8");
		response.getWriter().write(output);
	}

	/**
	 * Fills ${property.path} from the action, and $name.property from the named objects.
	 */
	private static String expand(String text, Map<String, Object> objects) throws Exception {
		Matcher matcher = EXPRESSION.matcher(text);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			Object value = matcher.group(1) != null ? objects.get("action") : objects.get(matcher.group(2));
			for (String property : (matcher.group(1) != null ? matcher.group(1) : matcher.group(3)).split("\\.")) {
				if (value != null) {
					String getter = Character.toUpperCase(property.charAt(0)) + property.substring(1);
					Method method;
					try {
						method = value.getClass().getMethod("get" + getter);
					} catch (NoSuchMethodException ex) {
						method = value.getClass().getMethod("is" + getter);
					}
					value = method.invoke(value);
				}
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	// PAGES

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void html(HttpServletResponse response, String title, String body) throws IOException {
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().write("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + escape(title)
				+ "</title></head><body><p><a href=\"/\">Home</a></p><h1>" + escape(title) + "</h1>" + body + "</body></html>");
	}

	private boolean canView(ConfluenceUser user, Object target) {
		return ((PermissionManager) host.bean("permissionManager")).hasPermission(user, Permission.VIEW, target);
	}

	/**
	 * The spaces the user may view, each with its pages and blog posts.
	 */
	private String spaces(ConfluenceUser user) {
		StringBuilder html = new StringBuilder("<ul class=\"spaces\">");
		List<ContentEntityObject> all = ((ContentEntityManager) host.bean("contentEntityManager")).getAll();
		for (Space space : ((SpaceManager) host.bean("spaceManager")).getAllSpaces()) {
			if (canView(user, space)) {
				html.append("<li><a href=\"").append(space.getUrlPath()).append("\">").append(escape(space.getName())).append("</a><ul>");
				for (ContentEntityObject content : all) {
					if (content instanceof AbstractPage && ((AbstractPage) content).getSpace() == space) {
						html.append("<li><a href=\"").append(content.getUrlPath()).append("\">")
								.append(escape(content.getTitle())).append("</a></li>");
					}
				}
				html.append("</ul></li>");
			}
		}
		return html.append("</ul>").toString();
	}

	private void page(String path, HttpServletRequest request, HttpServletResponse response, ConfluenceUser user)
			throws Exception {
		String[] parts = path.split("/", 2);
		Space space = ((SpaceManager) host.bean("spaceManager")).getSpace(parts[0]);
		AbstractPage page = null;
		if (space != null && parts.length > 1) {
			String title = URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
			for (ContentEntityObject content : ((ContentEntityManager) host.bean("contentEntityManager")).getAll()) {
				if (content instanceof AbstractPage && ((AbstractPage) content).getSpace() == space
						&& content.getTitle().equals(title)) {
					page = (AbstractPage) content;
				}
			}
		}
		if (space == null || (parts.length > 1 && page == null)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// Only the space's view permission is checked before the page is shown, unlike Confluence,
		// which also applies page-level view restrictions.
		if (!canView(user, space)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		if (page == null) {
			html(response, space.getName(), spaces(user));
			return;
		}
		ConversionContext context = new ConversionContext(page,
				"true".equals(request.getParameter("preview")) ? ConversionContext.PREVIEW : ConversionContext.DISPLAY);
		StringBuilder html = new StringBuilder("<p class=\"breadcrumbs\"><a href=\"" + space.getUrlPath() + "\">"
				+ escape(space.getName()) + "</a>");
		if (page instanceof Page) {
			for (Page ancestor : ((Page) page).getAncestors()) {
				html.append(" / <a href=\"").append(ancestor.getUrlPath()).append("\">").append(escape(ancestor.getTitle())).append("</a>");
			}
		}
		html.append("</p><div class=\"wiki-content\">")
				.append(((XhtmlContent) host.bean("xhtmlContent")).replaceMacroDefinitions(page.getBodyAsString(),
						macro -> macro(macro, context)))
				.append("</div><ul class=\"labels\">");
		for (Label label : page.getLabels()) {
			html.append("<li>").append(escape(label.getName())).append("</li>");
		}
		html.append("</ul><ul class=\"attachments\">");
		for (Attachment attachment : ((AttachmentManager) host.bean("attachmentManager")).getLatestVersionsOfAttachments(page)) {
			html.append("<li><a href=\"").append(attachment.getUrlPath()).append("\">")
					.append(escape(attachment.getFileName())).append("</a></li>");
		}
		html.append("</ul>").append(webItems(page, space, user));
		html(response, page.getTitle(), html.toString());
	}

	/**
	 * The macro's output, or its error in place of it.
	 */
	private String macro(MacroDefinition definition, ConversionContext context) {
		Class<?> type = host.descriptor.macros.get(definition.getName());
		if (type == null) {
			return "<div class=\"macro-error\">Unknown macro: " + escape(definition.getName()) + "</div>";
		}
		try {
			// The macro always gets an empty body here, whereas Confluence passes the body stored
			// in the macro definition.
			return ((Macro) host.create(type)).execute(definition.getParameters(), "", context);
		} catch (MacroExecutionException | RuntimeException ex) {
			return "<div class=\"macro-error\" data-macro=\"" + escape(definition.getName()) + "\">"
					+ escape(definition.getName() + ": " + ex.getMessage()) + "</div>";
		}
	}

	/**
	 * The descriptor's web items whose conditions pass for the page, space and user.
	 */
	private String webItems(AbstractPage page, Space space, ConfluenceUser user) throws Exception {
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("page", page);
		context.put("space", space);
		context.put("user", user);
		StringBuilder html = new StringBuilder("<ul class=\"web-items\">");
		I18NBean i18n = host.bean("i18NBean");
		for (Descriptor.WebItem item : host.descriptor.webItems) {
			// Whether an item belongs on a page or on the home list is decided only by whether its
			// link mentions $page, not by the section the item is placed in, as Confluence does.
			boolean pageItem = item.link().contains("$page");
			if ((page != null) == pageItem && (item.condition() == null
					|| ((BaseConfluenceCondition) host.create(item.condition())).shouldDisplay(context))) {
				html.append("<li class=\"").append(escape(item.section())).append("\"><a href=\"")
						.append(escape(expand(item.link(), context))).append("\">")
						.append(escape(i18n.getText(item.labelKey()))).append("</a></li>");
			}
		}
		return html.append("</ul>").toString();
	}

	// DOWNLOADS

	private void tempFile(String path, HttpServletRequest request, HttpServletResponse response, ConfluenceUser user)
			throws Exception {
		File temp = ((BootstrapManager) host.bean("bootstrapManager")).getTempDirectory().getCanonicalFile();
		File file = new File(temp, URLDecoder.decode(path, StandardCharsets.UTF_8)).getCanonicalFile();
		if (!file.toPath().startsWith(temp.toPath()) || !file.isFile()
				|| !((com.atlassian.confluence.importexport.resource.DownloadResourceManager) host.bean("downloadResourceManager"))
						.isAllowed(user, file)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String type = request.getParameter("contentType");
		response.setContentType(type == null ? "application/octet-stream" : type);
		response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
		Files.copy(file.toPath(), response.getOutputStream());
	}

	private void attachment(String path, HttpServletResponse response, ConfluenceUser user) throws Exception {
		String[] parts = path.split("/", 2);
		AttachmentManager attachmentManager = host.bean("attachmentManager");
		ContentEntityObject container = ((ContentEntityManager) host.bean("contentEntityManager"))
				.getById(Long.parseLong(parts[0]));
		Attachment attachment = container == null || parts.length < 2 ? null
				: attachmentManager.getAttachment(container, URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
		if (attachment == null || !canView(user, attachment)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType(attachment.getMediaType());
		try (InputStream in = attachmentManager.getAttachmentData(attachment)) {
			in.transferTo(response.getOutputStream());
		}
	}
}
