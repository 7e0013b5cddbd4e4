/*
 * Subclass of AbstractUpgradeActivity that adds nothing and inherits all its behavior unchanged.
 */
package com.lanrador.dragon;

import com.lanrador.choicescript.AbstractUpgradeActivity;

public class UpgradeActivity extends AbstractUpgradeActivity {
}
