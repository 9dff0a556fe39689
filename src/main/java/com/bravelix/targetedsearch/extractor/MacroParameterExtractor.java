/*
 * Indexes the values of configured macro parameters as plain text for any AbstractPage. Each
 * configured entry names a macro key and a parameter joined by a dot. Every matching macro on the
 * page contributes that parameter's string value, and all values are joined with spaces into the
 * page's extracted text.
 */
package com.bravelix.targetedsearch.extractor;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.MacroParser;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.targetedsearch.model.TargetedSearch;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The MacroParameterExtractor pulls the contents of macro parameters into the
 * Confluence search index.
 */

@Component("macroParameterExtractor")
public class MacroParameterExtractor implements Extractor2 {
  protected static final StringBuilder EMPTY_STRING_BUILDER =
      new StringBuilder(0);

  @Override
  public Collection<FieldDescriptor> extractFields(Object searchable) {
    // No structured fields are produced; all output goes through extractText.
    return Collections.emptyList();
  }

  @Override
  public StringBuilder extractText(Object searchable) {
    if (!(searchable instanceof AbstractPage)) {
      return EMPTY_STRING_BUILDER;
    }

    BravelixList<String> macroParameters = TargetedSearch.getSearchMacroParametersList();

    BravelixList<String> searchText = new BravelixList<String>();
    for (String spec : macroParameters) {
      // Splitting on a literal dot, info.title gives macro info and parameter title. Entries such
      // as a.b.c, or a name with no dot, give a size other than two and are skipped with a
      // warning.
      BravelixList<String> bits = BravelixString.split(spec, "\\.");
      if (bits.size() != 2) {
        BravelixLog.logWarning(
            "Macro parameter "
                + spec
                + " specified for indexing does not "
                + "follow format: macro-key.parameter-name");
        continue;
      }

      String macroName = bits.first();
      String macroParam = bits.last();
      try {
        List<MacroDefinition> macros =
            MacroParser.extractMacros((AbstractPage) searchable, macroName, macroParam);
        for (MacroDefinition macro : macros) {
          searchText.add(MacroParser.getStringParameter(macro, macroParam));
        }
      } catch (XhtmlException ex) {
        BravelixLog.logError(
            "Unable to index macro parameter " + spec + " for: " + searchable,
            ex);
      }
    }

    StringBuilder builder = new StringBuilder();
    builder.append(searchText.join(" "));
    return builder;
  }
}
