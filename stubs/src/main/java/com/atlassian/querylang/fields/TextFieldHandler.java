/* Stand-in for the host's handler of the text operators ~ and !~ on a CQL field. */
package com.atlassian.querylang.fields;

import com.atlassian.querylang.fields.expressiondata.TextExpressionData;

public interface TextFieldHandler<R> {
	R build(TextExpressionData expressionData, String value);
}
