// Stand-in for the Palladium mod: net.threetag.palladium.entity.BodyPart, as the mod uses it. Not the real class.
package net.threetag.palladium.entity;

public enum BodyPart {
    ;
}
