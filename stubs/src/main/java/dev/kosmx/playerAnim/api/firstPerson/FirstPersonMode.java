// Stand-in for PlayerAnimator: dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.api.firstPerson;

public enum FirstPersonMode {
    ;
}
