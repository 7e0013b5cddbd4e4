/*
 * Subclass of AbstractAchievementsActivity that adds nothing and inherits all its behavior
 * unchanged.
 */
package com.lanrador.dragon;

import com.lanrador.choicescript.AbstractAchievementsActivity;

public class AchievementsActivity extends AbstractAchievementsActivity {
}
