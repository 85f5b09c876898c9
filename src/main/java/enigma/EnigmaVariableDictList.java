/*
 * Stack of scopes with the innermost at index 0: addDict pushes at the front, pop removes it, and
 * getVariable searches front to back, so nearer scopes shadow outer ones.
 */
package enigma;

import java.util.ArrayList;

public class EnigmaVariableDictList extends ArrayList<EnigmaVariableDict> {
	private static final long serialVersionUID = 1L;

	public EnigmaVariableDict addDict() {
		EnigmaVariableDict dict = new EnigmaVariableDict();
		add(0, dict);
		return dict;
	}

	public void pop() {
		remove(0);
	}

	public EnigmaVariable getVariable(String name) {
		EnigmaVariable val = null;
		for (EnigmaVariableDict vars : this) {
			val = vars.getVariable(name);
			if (val != null)
				break;
		}

		return val;
	}
}
