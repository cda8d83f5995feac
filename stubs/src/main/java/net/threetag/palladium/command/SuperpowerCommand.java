// Stand-in for the Palladium mod: net.threetag.palladium.command.SuperpowerCommand, as the mod uses it. Not the real class.
package net.threetag.palladium.command;

public class SuperpowerCommand {
}
