/*
 * Turns CQL clauses on the cascading-label field into Confluence v2 text queries against the
 * indexed cascadingLabel field. CONTAINS and NOT_CONTAINS pass the raw value. EQUALS, NOT_EQUALS,
 * IN and NOT_IN all go through the same quoting helper, so an equality match searches for the
 * value as a quoted whole. Each build method checks the operator first, then passes the query and
 * the expression data to the wrapping helper, which carries any negation. Ordering by this field
 * sorts results by page title.
 */
package com.bravelix.targetedsearch.cql;

import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchSortWrapper;
import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.TextFieldQuery;
import com.atlassian.confluence.search.v2.sort.TitleSort;
import com.atlassian.querylang.fields.BaseFieldHandler;
import com.atlassian.querylang.fields.EqualityFieldHandler;
import com.atlassian.querylang.fields.TextFieldHandler;
import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;
import com.atlassian.querylang.fields.expressiondata.TextExpressionData;
import com.atlassian.querylang.query.FieldOrder;
import com.atlassian.querylang.query.OrderDirection;

import jakarta.annotation.Nullable;

import java.util.Set;
import java.util.function.Function;

/**
 * Handles the cascading-label field in CQL.
 */
public class CascadingLabelFieldHandler extends BaseFieldHandler
    implements TextFieldHandler<V2SearchQueryWrapper>,
        EqualityFieldHandler<String, V2SearchQueryWrapper> {
  private static final String CQL_FIELD_NAME = "cascading-label";

  public CascadingLabelFieldHandler() {
    super(CQL_FIELD_NAME, true);
  }

  @Override
  public V2SearchQueryWrapper build(
      final TextExpressionData expressionData, final String value) {
    // Any operator other than CONTAINS or NOT_CONTAINS is rejected here, before a query is built.
    validateSupportedOp(
        expressionData.getOperator(),
        Set.of(TextExpressionData.Operator.CONTAINS, TextExpressionData.Operator.NOT_CONTAINS));
    // Text matching searches the cascadingLabel field. The negation for NOT_CONTAINS comes from the
    // operator carried in expressionData.
    TextFieldQuery query = new TextFieldQuery("cascadingLabel", value, BooleanOperator.AND);
    return V2FieldHandlerHelper.wrapV2Search(query, expressionData);
  }

  @Override
  public V2SearchQueryWrapper build(
      SetExpressionData expressionData, Iterable<String> values) {
    validateSupportedOp(
        expressionData.getOperator(),
        Set.of(SetExpressionData.Operator.IN, SetExpressionData.Operator.NOT_IN));

    // For IN and NOT_IN, each value becomes its own quoted query, and the helper joins them into
    // one query; for example, IN ("a", "b") builds one query for a and one for b.
    final SearchQuery query =
        V2FieldHandlerHelper.joinSingleValueSearchQueries(
            values,
            new Function<String, TextFieldQuery>() {
              @Override
              public TextFieldQuery apply(@Nullable String value) {
                return createEqualityQuery(value);
              }
            });
    return V2FieldHandlerHelper.wrapV2Search(query, expressionData);
  }

  @Override
  public V2SearchQueryWrapper build(
      EqualityExpressionData expressionData, String value) {
    validateSupportedOp(
        expressionData.getOperator(),
        Set.of(
            EqualityExpressionData.Operator.EQUALS,
            EqualityExpressionData.Operator.NOT_EQUALS));
    return V2FieldHandlerHelper.wrapV2Search(
        createEqualityQuery(value), expressionData);
  }

  /**
   * Wraps the value in double quotes, so abc is searched as "abc" rather than as loose terms, as
   * it would be on the CONTAINS path.
   */
  private TextFieldQuery createEqualityQuery(String value) {
    return new TextFieldQuery(
        "cascadingLabel", "\"" + value + "\"", BooleanOperator.AND);
  }

  /**
   * This field has no sort order of its own; results are ordered by page title in the requested
   * direction.
   */
  public FieldOrder buildOrder(OrderDirection direction) {
    return new V2SearchSortWrapper(
        new TitleSort(V2SearchSortWrapper.convertOrder(direction)));
  }
}
