/*
 * Overrides getQueryString so the inherited game page loads with forcedScene set to login. Each
 * call builds a new QueryString.
 */
package com.lanrador.choicescript;

/**
 * The game page opened on its login scene, started with the parent's "choiceScriptParent".
 */
public abstract class AbstractLoginActivity extends ChoiceScriptActivity {
    @Override
    public QueryString getQueryString() {
        QueryString result = new QueryString();
        result.queryString = "?forcedScene=login";
        return result;
    }
}
