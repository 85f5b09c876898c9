/*
 * Maps variable names to variables for one scope; getVariable gives null for absent names.
 */
package enigma;

import java.util.HashMap;

public class EnigmaVariableDict extends HashMap<String, EnigmaVariable> {
	private static final long serialVersionUID = 1L;

	public EnigmaVariable getVariable(String name) {
		EnigmaVariable val = null;
		if (containsKey(name))
			val = get(name);

		return val;
	}
}
