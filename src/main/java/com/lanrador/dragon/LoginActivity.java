/*
 * Subclass of AbstractLoginActivity that adds nothing and inherits all its behavior unchanged.
 */
package com.lanrador.dragon;

import com.lanrador.choicescript.AbstractLoginActivity;

public class LoginActivity extends AbstractLoginActivity{

}
