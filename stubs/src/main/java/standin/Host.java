/*
 * The stand-in host: it plays Confluence's part for the plug-in. It holds the host services as
 * beans of a Spring context that also scans com.bravelix, reads the plug-in descriptor and wires
 * its modules, loads the seed data and serves the site with Jetty on 127.0.0.1.
 * Start: mvn -q compile exec:java [-Dport=8090] [-Dseed=other-seed.json] [-Dconfluence.home=dir]
 */
package standin;

import com.atlassian.audit.api.AuditService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.content.ui.ContentUiSupport;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.importexport.resource.DownloadResourceManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.actions.ContentTypesDisplayMapper;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class Host {

	static {
		// Struts logs through the Log4j API; the stand-in gives it the API's own simple logger.
		System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
	}

	public final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
	public final Descriptor descriptor;
	private final Server server;
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task, "scheduler");
		thread.setDaemon(true);
		return thread;
	});

	public static void main(String[] args) throws Exception {
		Host host = new Host(System.getProperty("seed"), Integer.getInteger("port", 8090));
		System.out.println("Stand-in host serving " + host.url() + "/ (act as a user with ?os_username=admin)");
		host.server.join();
	}

	/**
	 * Loads the plug-in and the seed (the file given, or the one in stubs/) and serves on the port;
	 * port 0 takes a free one.
	 */
	public Host(String seedFile, int port) throws Exception {
		String home = System.getProperty("confluence.home");
		BootstrapManager bootstrapManager = new BootstrapManager(
				home != null ? new File(home) : Files.createTempDirectory("standin-home").toFile());
		EventPublisher eventPublisher = new EventPublisher();
		ContentEntityManager contentEntityManager = new ContentEntityManager();
		ConfluenceIndexer confluenceIndexer = new ConfluenceIndexer();
		UserAccessor userAccessor = new UserAccessor();
		PermissionManager permissionManager = new PermissionManager(userAccessor);
		AttachmentManager attachmentManager = new AttachmentManager(contentEntityManager);
		CQLSearchService cqlSearchService = new CQLSearchService(contentEntityManager, confluenceIndexer, permissionManager);
		I18NBean i18n = new I18NBean();
		singleton("bootstrapManager", bootstrapManager);
		singleton("eventPublisher", eventPublisher);
		singleton("contentEntityManager", contentEntityManager);
		singleton("confluenceIndexer", confluenceIndexer);
		singleton("userAccessor", userAccessor);
		singleton("permissionManager", permissionManager);
		singleton("attachmentManager", attachmentManager);
		singleton("cqlSearchService", cqlSearchService);
		singleton("i18NBean", i18n);
		singleton("pageManager", new PageManager(contentEntityManager));
		singleton("fileUploadManager", new FileUploadManager(attachmentManager, confluenceIndexer));
		singleton("spaceManager", new SpaceManager(contentEntityManager, eventPublisher));
		singleton("labelManager", new LabelManager(eventPublisher, confluenceIndexer));
		singleton("contentPropertyManager", new ContentPropertyManager());
		singleton("bandanaManager", new BandanaManager());
		singleton("pluginLicenseManager", new PluginLicenseManager());
		singleton("auditService", new AuditService());
		singleton("pageBuilderService", new PageBuilderService());
		singleton("contentUiSupport", new ContentUiSupport());
		singleton("contentTypesDisplayMapper", new ContentTypesDisplayMapper());
		singleton("xhtmlContent", new XhtmlContent());
		singleton("downloadResourceManager", new DownloadResourceManager());
		ContainerManager.setContext(context);

		descriptor = new Descriptor(Host.class.getResourceAsStream("/atlassian-plugin.xml"));
		for (String location : descriptor.i18n) {
			Properties texts = new Properties();
			texts.load(new InputStreamReader(Host.class.getResourceAsStream("/" + location + ".properties"),
					StandardCharsets.UTF_8));
			i18n.addTexts(texts);
		}
		descriptor.components.forEach((key, type) -> context.registerBean(key, type));
		context.scan("com.bravelix");
		context.refresh();
		MacroUtils.addContextItem("i18n", i18n);
		descriptor.contextItems.forEach((key, type) -> MacroUtils.addContextItem(key, component(type)));
		descriptor.extractors.forEach(type -> confluenceIndexer.addExtractor((Extractor2) component(type)));
		descriptor.cqlFields.forEach((field, type) -> cqlSearchService.addFieldHandler(field, create(type)));
		// Each job runs at a fixed rate on the one daemon scheduler thread, and each run gets a
		// new JobRunnerRequest; the first run starts only after one full interval.
		descriptor.jobs.forEach((key, interval) -> scheduler.scheduleAtFixedRate(
				() -> ((JobRunner) context.getBean(key)).runJob(new JobRunnerRequest()), interval, interval,
				TimeUnit.MILLISECONDS));

		Seed.load(this, seedFile);
		contentEntityManager.getAll().forEach(confluenceIndexer::reIndex);

		// Only the loopback address is bound, so the site can be reached from this machine alone.
		server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.addServlet(new ServletHolder(new Web(this)), "/*");
		server.setHandler(handler);
		server.start();
	}

	@SuppressWarnings("unchecked")
	public <T> T bean(String name) {
		return (T) context.getBean(name);
	}

	/**
	 * The context's bean of the type, else a new one wired by the context.
	 */
	@SuppressWarnings("unchecked")
	public Object component(Class<?> type) {
		return context.getBeanProvider((Class<Object>) type).getIfAvailable(() -> create(type));
	}

	/**
	 * A new instance as the host makes actions, macros and conditions: its constructor's
	 * parameters and the setters named after host beans are filled from the context.
	 */
	public <T> T create(Class<T> type) {
		AutowireCapableBeanFactory factory = context.getAutowireCapableBeanFactory();
		T instance = factory.createBean(type);
		factory.autowireBeanProperties(instance, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
		return instance;
	}

	private void singleton(String name, Object bean) {
		context.getBeanFactory().registerSingleton(name, bean);
	}

	public void stop() throws Exception {
		scheduler.shutdownNow();
		server.stop();
		context.close();
	}

	public String url() {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}
}
