/*
 * Subclass of ChoiceScriptActivity whose one change is overriding shouldShowTitle to always return
 * true.
 */
package com.lanrador.dragon;

import com.lanrador.choicescript.ChoiceScriptActivity;

public class ChoiceOfTheDragon extends ChoiceScriptActivity {
    @Override
    public boolean shouldShowTitle() {
        return true;
    }
}
