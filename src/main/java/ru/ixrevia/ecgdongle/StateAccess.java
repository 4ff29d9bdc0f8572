/*
 * Exposes the public key held by the PetNetConfig singleton through a static getState call.
 */
package ru.ixrevia.ecgdongle;

public class StateAccess {

	public static String getState() {
		return PetNetConfig.instance.getPublicKey();
	}
}
