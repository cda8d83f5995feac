/*
 * Tracks which ability each key slot holds, so that a press and a release are each reported once
 * through a callback.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

public final class AbilityKeyState<T> {
	private final List<T> pressed;

	public AbilityKeyState(int slots) {
		this.pressed = new ArrayList<>(Collections.nCopies(slots, null));
	}

	/**
	 * Releases run before presses, so a held slot whose selection changed reports the old release,
	 * then the new press, in one call. Abilities are compared by identity, and the list and array
	 * sizes must equal the slot count.
	 */
	public void update(List<T> selected, boolean[] down, BiConsumer<T, Boolean> send) {
		if (selected.size() != this.pressed.size() || down.length != this.pressed.size()) {
			throw new IllegalArgumentException("Slot count mismatch");
		}
		for (int i = 0; i < this.pressed.size(); i++) {
			if (this.pressed.get(i) != null && (!down[i] || this.pressed.get(i) != selected.get(i))) {
				send.accept(this.pressed.get(i), false);
				this.pressed.set(i, null);
			}
		}
		for (int i = 0; i < this.pressed.size(); i++) {
			if (down[i] && selected.get(i) != null && this.pressed.get(i) == null) {
				send.accept(selected.get(i), true);
				this.pressed.set(i, selected.get(i));
			}
		}
	}

	/**
	 * Reports a release for each held ability, then empties every slot.
	 */
	public void release(BiConsumer<T, Boolean> send) {
		for (T ability : this.pressed) {
			if (ability != null) {
				send.accept(ability, false);
			}
		}
		forget();
	}

	/**
	 * Empties every slot without reporting any release.
	 */
	public void forget() {
		Collections.fill(this.pressed, null);
	}
}
