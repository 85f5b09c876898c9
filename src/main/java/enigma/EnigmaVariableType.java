package enigma;

/**
 * NONE also marks a not-yet-defined name while an assignment is parsed.
 */
public enum EnigmaVariableType {
	// A variable containing this type is an object of the given type
	BUILTINCODE, CODE, LIST, STRING, NUMBER, BOOLEAN, FILE, NONE
}
