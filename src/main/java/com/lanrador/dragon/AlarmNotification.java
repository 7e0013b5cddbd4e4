/*
 * Subclass of AbstractAlarmNotification that adds nothing and inherits all its behavior unchanged.
 */
package com.lanrador.dragon;

import com.lanrador.choicescript.AbstractAlarmNotification;

public class AlarmNotification extends AbstractAlarmNotification {
}
