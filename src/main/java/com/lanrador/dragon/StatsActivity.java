/*
 * Subclass of AbstractStatsActivity that adds nothing and inherits all its behavior unchanged.
 */
package com.lanrador.dragon;

import com.lanrador.choicescript.AbstractStatsActivity;

public class StatsActivity extends AbstractStatsActivity {
}
