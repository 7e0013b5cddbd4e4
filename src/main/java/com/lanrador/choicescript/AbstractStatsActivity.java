/*
 * Overrides getQueryString so the inherited game page loads with forcedScene set to
 * choicescript_stats. Each call builds a new QueryString.
 */
package com.lanrador.choicescript;

/**
 * The game page opened on its choicescript_stats scene, started with the parent's "choiceScriptParent".
 */
public abstract class AbstractStatsActivity extends ChoiceScriptActivity {
    @Override
    public QueryString getQueryString() {
        QueryString result = new QueryString();
        result.queryString = "?forcedScene=choicescript_stats";
        return result;
    }
}
