/*
 * Part of the stand-in host: a CQL query, parsed and evaluated over content and its index
 * document. Fields: label, type, space (space.key), space.category, title, siteSearch and text,
 * contributor and creator, created and lastmodified (dates or now('-1d')), id, and any field a
 * plug-in registers a handler for. Operators =, !=, ~, !~, <, >, <=, >=, in, not in; and, or, not,
 * parentheses; order by. The plug-in sends query text between !!QUOTE!!SYMBOL!! markers, with
 * spaces as "+" and reserved characters percent-encoded; such text is read as a quoted string.
 */
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchSortWrapper;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.TextFieldQuery;
import com.atlassian.confluence.search.v2.sort.TitleSort;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.querylang.fields.EqualityFieldHandler;
import com.atlassian.querylang.fields.TextFieldHandler;
import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;
import com.atlassian.querylang.fields.expressiondata.TextExpressionData;
import com.atlassian.querylang.query.OrderDirection;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cql {

	private static final String MARKER = "!!QUOTE!!SYMBOL!!";
	private static final Pattern TOKEN = Pattern.compile("\\s*(" + Pattern.quote(MARKER) + "(.*?)" + Pattern.quote(MARKER)
			+ "|\"((?:[^\"\\\\]|\\\\.)*)\"|'((?:[^'\\\\]|\\\\.)*)'|!=|!~|<=|>=|[=~<>(),]|[^\\s=~<>(),!\"']+)");

	/** A condition on one entity and its index document. */
	private interface Condition {
		boolean test(ContentEntityObject entity, ConfluenceIndexer.Document document);
	}

	private final List<String> tokens = new ArrayList<String>();
	private final List<Boolean> quoted = new ArrayList<Boolean>();
	private final Map<String, Object> fieldHandlers;
	private int position;
	private Condition condition;
	private Comparator<ContentEntityObject> order = Comparator.comparingLong(ContentEntityObject::getId);

	private Cql(String cql, Map<String, Object> fieldHandlers) {
		this.fieldHandlers = fieldHandlers;
		Matcher matcher = TOKEN.matcher(cql);
		int end = 0;
		while (matcher.find() && matcher.start() == end) {
			end = matcher.end();
			if (matcher.group(2) != null) {
				tokens.add(URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8).replace("\\\"", "\""));
			} else if (matcher.group(3) != null || matcher.group(4) != null) {
				tokens.add((matcher.group(3) != null ? matcher.group(3) : matcher.group(4)).replaceAll("\\\\(.)", "$1"));
			} else {
				tokens.add(matcher.group(1));
			}
			quoted.add(matcher.group(1).startsWith(MARKER) || matcher.group(1).startsWith("\"")
					|| matcher.group(1).startsWith("'"));
		}
		if (!cql.substring(end).isBlank()) {
			throw new IllegalArgumentException("Could not parse CQL at: " + cql.substring(end));
		}
	}

	/**
	 * Parses the query; a query it cannot read throws IllegalArgumentException.
	 */
	public static Cql parse(String cql, Map<String, Object> fieldHandlers) {
		Cql query = new Cql(cql, fieldHandlers);
		query.condition = query.parseOr();
		if (query.keyword("order")) {
			query.expectKeyword("by");
			query.order = query.parseOrder();
		}
		if (query.position < query.tokens.size()) {
			throw new IllegalArgumentException("Unexpected CQL: " + query.tokens.get(query.position));
		}
		return query;
	}

	public boolean matches(ContentEntityObject entity, ConfluenceIndexer.Document document) {
		return condition.test(entity, document);
	}

	public Comparator<ContentEntityObject> order() {
		return order;
	}

	// PARSING

	private boolean keyword(String word) {
		if (position < tokens.size() && !quoted.get(position) && tokens.get(position).equalsIgnoreCase(word)) {
			position++;
			return true;
		}
		return false;
	}

	private void expectKeyword(String word) {
		if (!keyword(word)) {
			throw new IllegalArgumentException("Expected " + word + " in CQL");
		}
	}

	private String next() {
		if (position >= tokens.size()) {
			throw new IllegalArgumentException("Unexpected end of CQL");
		}
		return tokens.get(position++);
	}

	private Condition parseOr() {
		Condition left = parseAnd();
		while (keyword("or")) {
			Condition leftSide = left;
			Condition rightSide = parseAnd();
			left = (entity, document) -> leftSide.test(entity, document) || rightSide.test(entity, document);
		}
		return left;
	}

	private Condition parseAnd() {
		Condition left = parseNot();
		while (keyword("and")) {
			Condition leftSide = left;
			Condition rightSide = parseNot();
			left = (entity, document) -> leftSide.test(entity, document) && rightSide.test(entity, document);
		}
		return left;
	}

	private Condition parseNot() {
		if (keyword("not")) {
			Condition inner = parseNot();
			return (entity, document) -> !inner.test(entity, document);
		}
		if (keyword("(")) {
			Condition inner = parseOr();
			expectKeyword(")");
			return inner;
		}
		return parseClause();
	}

	private Condition parseClause() {
		String field = next().toLowerCase(Locale.ROOT);
		String operator = next().toLowerCase(Locale.ROOT);
		if (operator.equals("not")) {
			expectKeyword("in");
			operator = "not in";
		}
		List<String> values = new ArrayList<String>();
		if (operator.endsWith("in")) {
			expectKeyword("(");
			do {
				values.add(parseValue());
			} while (keyword(","));
			expectKeyword(")");
		} else {
			values.add(parseValue());
		}
		if (fieldHandlers.containsKey(field)) {
			return handlerClause(fieldHandlers.get(field), operator, values);
		}
		return clause(field, operator, values);
	}

	private String parseValue() {
		String value = next();
		if (!quoted.get(position - 1) && value.equalsIgnoreCase("now")) {
			expectKeyword("(");
			String offset = keyword(")") ? "" : next();
			if (!offset.isEmpty()) {
				expectKeyword(")");
			}
			return Long.toString(now(offset).getTime());
		}
		return value;
	}

	private Comparator<ContentEntityObject> parseOrder() {
		Comparator<ContentEntityObject> result = null;
		do {
			String field = next().toLowerCase(Locale.ROOT);
			boolean descending = keyword("desc");
			if (!descending) {
				keyword("asc");
			}
			Comparator<ContentEntityObject> one;
			if (fieldHandlers.containsKey(field)) {
				// Any plug-in field is sorted here by lower-cased title, and only the direction is
				// taken from the handler's sort, which is cast to TitleSort; in Confluence the
				// sort that the handler builds decides the order.
				one = Comparator.comparing(e -> e.getTitle().toLowerCase());
				descending = ((TitleSort) buildOrder(fieldHandlers.get(field), descending)).getOrder() == SearchSort.Order.DESCENDING;
			} else if (field.equals("title")) {
				one = Comparator.comparing(e -> e.getTitle().toLowerCase());
			} else if (field.equals("created")) {
				one = Comparator.comparing(ContentEntityObject::getCreationDate);
			} else if (field.equals("lastmodified")) {
				one = Comparator.comparing(ContentEntityObject::getLastModificationDate);
			} else if (field.equals("id")) {
				one = Comparator.comparingLong(ContentEntityObject::getId);
			} else {
				throw new IllegalArgumentException("Cannot order by " + field);
			}
			one = descending ? one.reversed() : one;
			result = result == null ? one : result.thenComparing(one);
		} while (keyword(","));
		return result;
	}

	/**
	 * The order a plug-in's field handler builds; the stand-in knows the order by title.
	 */
	private static SearchSort buildOrder(Object handler, boolean descending) {
		try {
			Object order = handler.getClass().getMethod("buildOrder", OrderDirection.class)
					.invoke(handler, descending ? OrderDirection.DESC : OrderDirection.ASC);
			return ((V2SearchSortWrapper) order).getSort();
		} catch (ReflectiveOperationException ex) {
			throw new IllegalArgumentException("Cannot order by " + handler, ex);
		}
	}

	// EVALUATION

	private static Date now(String offset) {
		Matcher matcher = Pattern.compile("([+-]?\\d+)([yMwdhm])").matcher(offset.trim());
		ZonedDateTime time = ZonedDateTime.now();
		if (matcher.matches()) {
			long amount = Long.parseLong(matcher.group(1));
			switch (matcher.group(2)) {
				case "y": time = time.plusYears(amount); break;
				case "M": time = time.plusMonths(amount); break;
				case "w": time = time.plusWeeks(amount); break;
				case "d": time = time.plusDays(amount); break;
				case "h": time = time.plusHours(amount); break;
				default: time = time.plusMinutes(amount);
			}
		} else if (!offset.isBlank()) {
			throw new IllegalArgumentException("Bad now() offset: " + offset);
		}
		return Date.from(time.toInstant());
	}

	/**
	 * This stub reads only a yyyy-MM-dd date, taken at the start of that day in the system zone,
	 * or a count of milliseconds; any other form makes Long.parseLong throw. Confluence's CQL also
	 * accepts dates written with slashes and dates with a time of day.
	 */
	private static long dateValue(String value) {
		return value.matches("\\d{4}-\\d{2}-\\d{2}")
				? LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
				: Long.parseLong(value);
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}_*-]+")) {
			if (!word.isEmpty()) {
				words.add(word);
			}
		}
		return words;
	}

	/**
	 * Every word of the query is in the text; a word ending in * matches as a prefix.
	 */
	private static boolean containsWords(String text, String query) {
		// Words are compared exactly after lower-casing, with no stemming, so the query word
		// "pages" does not match "page" in the text here. Confluence's text search runs both sides
		// through its index's language analysis.
		List<String> textWords = words(text);
		for (String word : words(query)) {
			boolean found = word.endsWith("*")
					? textWords.stream().anyMatch(w -> w.startsWith(word.substring(0, word.length() - 1)))
					: textWords.contains(word);
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/** The values of a field for one entity. */
	private interface Values {
		List<String> of(ContentEntityObject entity, ConfluenceIndexer.Document document);
	}

	private static Values values(String field) {
		switch (field) {
			case "label":
				return (entity, document) -> {
					List<String> labels = new ArrayList<String>();
					for (String value : document == null ? List.<String>of() : document.values("label")) {
						if (value.startsWith(Namespace.GLOBAL.getPrefix() + ":")) {
							labels.add(value.substring(value.indexOf(':') + 1));
						}
					}
					return labels;
				};
			case "type":
				return (entity, document) -> List.of(entity.getType());
			case "space":
			case "space.key":
				return (entity, document) -> PermissionManager.spaceOf(entity) == null ? List.of() : List.of(PermissionManager.spaceOf(entity).getKey());
			case "space.category":
				return (entity, document) -> {
					List<String> categories = new ArrayList<String>();
					for (Label label : PermissionManager.spaceOf(entity) == null ? List.<Label>of() : PermissionManager.spaceOf(entity).getDescription().getLabels()) {
						if (label.getNamespace() == Namespace.TEAM) {
							categories.add(label.getName());
						}
					}
					return categories;
				};
			case "title":
				return (entity, document) -> List.of(entity.getTitle());
			case "sitesearch":
			case "text":
				return (entity, document) -> List.of(document == null ? entity.getTitle() : document.text());
			// Here contributor is answered with the creator alone, whereas in Confluence it also
			// matches users who edited the content.
			case "contributor":
			case "creator":
				return (entity, document) -> entity.getCreatorName() == null ? List.of() : List.of(entity.getCreatorName());
			case "created":
				return (entity, document) -> List.of(Long.toString(entity.getCreationDate().getTime()));
			case "lastmodified":
				return (entity, document) -> List.of(Long.toString(entity.getLastModificationDate().getTime()));
			case "id":
				return (entity, document) -> List.of(entity.getIdAsString());
			default:
				throw new IllegalArgumentException("Unknown CQL field: " + field);
		}
	}

	private static Condition clause(String field, String operator, List<String> values) {
		Values fieldValues = values(field);
		boolean date = field.equals("created") || field.equals("lastmodified");
		switch (operator) {
			case "=":
			case "in":
				return (entity, document) -> fieldValues.of(entity, document).stream()
						.anyMatch(v -> values.stream().anyMatch(v::equalsIgnoreCase));
			case "!=":
			case "not in":
				return (entity, document) -> fieldValues.of(entity, document).stream()
						.noneMatch(v -> values.stream().anyMatch(v::equalsIgnoreCase));
			case "~":
				return (entity, document) -> fieldValues.of(entity, document).stream()
						.anyMatch(v -> containsWords(v, values.get(0)));
			case "!~":
				return (entity, document) -> fieldValues.of(entity, document).stream()
						.noneMatch(v -> containsWords(v, values.get(0)));
			case "<":
			case ">":
			case "<=":
			case ">=":
				if (!date) {
					throw new IllegalArgumentException("Operator " + operator + " needs a date field, not " + field);
				}
				long bound = dateValue(values.get(0));
				return (entity, document) -> fieldValues.of(entity, document).stream().anyMatch(v -> {
					long time = Long.parseLong(v);
					return operator.equals("<") ? time < bound : operator.equals(">") ? time > bound
							: operator.equals("<=") ? time <= bound : time >= bound;
				});
			default:
				throw new IllegalArgumentException("Unknown CQL operator: " + operator);
		}
	}

	/**
	 * A plug-in's field: its handler builds an index query, which is tested on the document.
	 */
	@SuppressWarnings("unchecked")
	private static Condition handlerClause(Object handler, String operator, List<String> values) {
		Object wrapper;
		switch (operator) {
			case "=":
			case "!=":
				wrapper = ((EqualityFieldHandler<String, ?>) handler).build(new EqualityExpressionData(operator.equals("=")
						? EqualityExpressionData.Operator.EQUALS : EqualityExpressionData.Operator.NOT_EQUALS), values.get(0));
				break;
			case "in":
			case "not in":
				wrapper = ((EqualityFieldHandler<String, ?>) handler).build(new SetExpressionData(operator.equals("in")
						? SetExpressionData.Operator.IN : SetExpressionData.Operator.NOT_IN), values);
				break;
			case "~":
			case "!~":
				wrapper = ((TextFieldHandler<?>) handler).build(new TextExpressionData(operator.equals("~")
						? TextExpressionData.Operator.CONTAINS : TextExpressionData.Operator.NOT_CONTAINS), values.get(0));
				break;
			default:
				throw new IllegalArgumentException("Unknown CQL operator: " + operator);
		}
		V2SearchQueryWrapper query = (V2SearchQueryWrapper) wrapper;
		return (entity, document) -> query.isNegated() != test(query.getQuery(), entity, document);
	}

	private static boolean test(SearchQuery query, ContentEntityObject entity, ConfluenceIndexer.Document document) {
		if (query instanceof BooleanQuery) {
			// This stub tests only the should clauses of a boolean query, as an any-of; it never
			// looks at must or must-not clauses, which Confluence's search applies.
			return ((BooleanQuery) query).getShouldQueries().stream().anyMatch(q -> test(q, entity, document));
		}
		TextFieldQuery text = (TextFieldQuery) query;
		List<String> fieldValues = text.getFieldName().equals("title") ? List.of(entity.getTitle())
				: document == null ? List.of() : document.values(text.getFieldName());
		String raw = text.getRawQuery();
		if (raw.length() > 1 && raw.startsWith("\"") && raw.endsWith("\"")) {
			String phrase = raw.substring(1, raw.length() - 1);
			return fieldValues.stream().anyMatch(phrase::equalsIgnoreCase);
		}
		return fieldValues.stream().anyMatch(v -> containsWords(v, raw));
	}
}
