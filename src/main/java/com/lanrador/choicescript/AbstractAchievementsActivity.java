/*
 * Overrides getQueryString so the inherited game page loads with forcedScene set to achievements.
 * Each call builds a new QueryString.
 */
package com.lanrador.choicescript;

/**
 * The game page opened on its achievements scene, started with the parent's "choiceScriptParent".
 */
public abstract class AbstractAchievementsActivity extends ChoiceScriptActivity {
    @Override
    public QueryString getQueryString() {
        QueryString result = new QueryString();
        result.queryString = "?forcedScene=achievements";
        return result;
    }
}
