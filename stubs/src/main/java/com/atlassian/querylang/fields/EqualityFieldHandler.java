/* Stand-in for the host's handler of =, !=, in and not in on a CQL field. */
package com.atlassian.querylang.fields;

import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;

public interface EqualityFieldHandler<T, R> {

	R build(SetExpressionData expressionData, Iterable<T> values);

	R build(EqualityExpressionData expressionData, T value);
}
