/*
 * Overrides getQueryString so the inherited game page loads with forcedScene set to upgrade. Each
 * call builds a new QueryString.
 */
package com.lanrador.choicescript;

/**
 * The game page opened on its upgrade scene, started with the parent's "choiceScriptParent".
 */
public abstract class AbstractUpgradeActivity extends ChoiceScriptActivity {
    @Override
    public QueryString getQueryString() {
        QueryString result = new QueryString();
        result.queryString = "?forcedScene=upgrade";
        return result;
    }
}
