/*
 * Subclass of AbstractCreditsActivity that adds nothing and inherits all its behavior unchanged.
 */
package com.lanrador.dragon;

import com.lanrador.choicescript.AbstractCreditsActivity;

public class CreditsActivity extends AbstractCreditsActivity {
}
