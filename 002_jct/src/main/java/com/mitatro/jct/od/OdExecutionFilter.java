/*
 * Decides for each parsed command whether it may be executed.
 */
package com.mitatro.jct.od;

import com.mitatro.jct.od.command.OdCommand;

@FunctionalInterface
public interface OdExecutionFilter {
    boolean isAllowed(OdCommand command);
}
