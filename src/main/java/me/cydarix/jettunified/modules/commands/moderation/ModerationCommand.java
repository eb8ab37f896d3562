/*
 * Abstract base for moderation commands that keeps the shared ModerationModule in a protected
 * field for subclasses.
 */
package me.cydarix.jettunified.modules.commands.moderation;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

public abstract class ModerationCommand extends BaseCommand {
    protected final ModerationModule module;

    protected ModerationCommand(JettUnified plugin, ModerationModule module, String name) {
        super(plugin, name);
        this.module = module;
    }
}
