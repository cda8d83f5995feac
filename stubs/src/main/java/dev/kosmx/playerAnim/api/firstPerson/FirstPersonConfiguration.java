// Stand-in for PlayerAnimator: dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.api.firstPerson;

public class FirstPersonConfiguration {
}
