package enigma;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Interpreter state and parser. Code is read as statements ended by ';' (or '|' after '!'); inside
 * a statement values collect in groups, and '=', '*' or '!' start a new group that acts on the
 * previous one.
 */
public class EnigmaLogic {
	// A simple class that can be used as an OutputStream. Basically works the same as /dev/null.
	public class NullOutputStream extends OutputStream {
		@Override
		public void write(int b) {}
	}

	public EnigmaBuiltinMethods builtinMethods;
	public EnigmaVariableDict globals;
	/**
	 * Scope list holding only globals; a script file is parsed with this as its caller scope.
	 */
	EnigmaVariableDictList globalsArray;
	/**
	 * Set by runMethod just before a builtin is invoked, so the builtin can reach the caller's
	 * scope.
	 */
	EnigmaVariableDictList currentVars;

	// noneVariable: Every time "none" is intended to be gotten from the interpreter, a copy of this is returned
	// trueVariable: Every time "true" is intended to be gotten from the interpreter, a copy of this is returned
	// falseVariable: Every time "false" is intended to be gotten from the interpreter, a copy of this is returned
	public static EnigmaVariable noneVariable = new EnigmaVariable('\0', EnigmaVariableType.NONE);
	/**
	 * Callers get copies because assignment overwrites variables in place (setVariable); handing
	 * out these shared instances would change none/true/false everywhere.
	 */
	public static EnigmaVariable trueVariable = new EnigmaVariable(new Boolean(true), EnigmaVariableType.BOOLEAN);
	public static EnigmaVariable falseVariable = new EnigmaVariable(new Boolean(false), EnigmaVariableType.BOOLEAN);

	// Some variables for mathematical functions
	public static EnigmaVariable PI = new EnigmaVariable(new BigDecimal("3.1415926535"), EnigmaVariableType.NUMBER);
	public static EnigmaVariable E = new EnigmaVariable(new BigDecimal("2.7182818284"), EnigmaVariableType.NUMBER);

	boolean showErrors;
	
	/**
	 * Fails if the current directory cannot be resolved or a listed builtin name has no matching
	 * method.
	 */
	public EnigmaLogic(boolean showErrors) throws Exception {
		this.showErrors = showErrors;
		
		// Create globals (in reality just a dictionary)
		globals = new EnigmaVariableDict();
		globalsArray = new EnigmaVariableDictList();
		globalsArray.add(globals);
		
		// Put some variables in the globals dict
		globals.put("stdout", new EnigmaVariable(System.out, EnigmaVariableType.FILE));
		globals.put("stdin", new EnigmaVariable(System.in, EnigmaVariableType.FILE));
		globals.put("stderr", new EnigmaVariable(System.err, EnigmaVariableType.FILE));
		globals.put("zero", new EnigmaVariable(new PrintStream(new NullOutputStream()), EnigmaVariableType.FILE));
		globals.put("none", vNone());
		globals.put("true", vTrue());
		globals.put("false", vFalse());
		globals.put("@pi", new EnigmaVariable(PI));
		globals.put("@e", new EnigmaVariable(E));
		// The trailing "/" lets scripts append a file name directly.
		globals.put("cwd", new EnigmaVariable(new File(".").getCanonicalPath() + "/",
											  EnigmaVariableType.STRING));

		// Create references to builtin functions
		createReferencesToBuiltinFunctions
			("str",					// Convert variable to string
			 "num",					// Convert variable to number
			 "list",				// Convert variable to list
			 "bool",				// Convert variable to boolean
			 "code",				// Convert variable to code
			 "repr",				// Convert variable to representation
			 "type",				// Returns type of variable
			 "len",					// Get or set length of list (or in some cases, string)
			 "clone",				// Clone the variable given
			 "slice",				// Slice list or string
			 "loop",				// Loop over list or string
			 "open",				// Open a file
			 "close",				// Close a file
			 "read",				// Read characters, bytes or a line from a file
			 "write",				// Write characters or bytes to a file
			 "greater",				// Returns 1st > 2nd (> 3rd ...)
			 "lesser",				// Returns 1st < 2nd (< 3rd ...)
			 "equal",				// Returns 1st == 2nd (== 3rd ...)
			 "not",					// Returns ! 1st
			 "and",					// Returns 1st && 2nd (&& 3rd ...)
			 "or",					// Returns 1st || 2nd (|| 3rd ...)
			 "act",					// Run code and return direct value
			 "system",				// Execute system command
			 "add",					// Add two numbers together
			 "subtract",			// Subtract second number from first
			 "multiply",			// Multiply two numbers. Third number can be used to define final scale (precision)
			 "divide",				// Divide two numbers. Third number can be used to define final scale (precision)
			 "mod",					// Returns 1st % 2nd (% 3rd ...)
			 "pow",					// Returns 1st ^ 2nd using 3rd for scale
			 "log",					// Returns log(2nd) using 3rd for scale
			 "random",				// Generate or input arbitrary precision random number using 3rd for scale
			 "abs",					// Get absolute value of number
			 "round",				// Round number using 2nd for scale and 3rd for mode
			 "floor",				// Floor number using 2nd for scale
			 "ceil",				// Ceil number using 2nd for scale
			 "sin", "cos", "tan",	// Trigonometry functions. All use 2nd for scale
			 "asin", "acos", "atan",
			 "sinh", "cosh", "tanh"
			);
	}
	
	// Create variable that has the same value and type as noneVariable
	public EnigmaVariable vNone() {
		return new EnigmaVariable(noneVariable);
	}

	// Create variable that has the same value and type as trueVariable
	public EnigmaVariable vTrue() {
		return new EnigmaVariable(trueVariable);
	}

	// Create variable that has the same value and type as falseVariable
	public EnigmaVariable vFalse() {
		return new EnigmaVariable(falseVariable);
	}

	/**
	 * Returns the whole file with comment and blank lines stripped. A missing file ends the
	 * process with status 1 instead of throwing.
	 */
	private String readFile(String filename) throws IOException {
		FileReader in = null;

		try {
			in = new FileReader(filename);
		} catch (FileNotFoundException e) {
			// File does not exist: Output error and quit!
			if (showErrors) {
				System.err.println("File " + filename + " does not exist.");
			}
			System.exit(1);
		}
		
		BufferedReader reader = new BufferedReader(in);
		String ret = "";
		for (String str = reader.readLine(); str != null; str = reader.readLine()) {
			ret += str + "\n";
		}
		reader.close();

		return removeComments(ret.replaceAll("\r?\n", "\n"));
	}

	public void parseFile(String filename, String[] args) throws Exception {
		String fileContents = readFile(filename);
	
		// Determine the directory of the executed script
		String cpd = new File(filename).getCanonicalPath();
		// Keeps the path up to and including the last '/', e.g. "/a/b/s.en" gives "/a/b/". With no
		// '/', lastIndexOf gives -1 and the result is empty.
		cpd =  cpd.substring(0, cpd.lastIndexOf('/') + 1);
		globals.put("cpd", new EnigmaVariable(cpd, EnigmaVariableType.STRING));

		// Put the file name in the globals dict
		globals.put("fnm", new EnigmaVariable(filename, EnigmaVariableType.STRING));

		// Convert args to an arraylist
		ArrayList<EnigmaVariable> argsList = new ArrayList<EnigmaVariable>();
		for (String str : args) {
			argsList.add(new EnigmaVariable(str, EnigmaVariableType.STRING));
		}

		// Parse the code in the file
		parseCode(fileContents, globalsArray, argsList);
	}
	
	// Create Java function references to a number of functions in the EnigmaBuiltinMethods class
	private void createReferencesToBuiltinFunctions(String... functionNames) throws Exception {
		builtinMethods = new EnigmaBuiltinMethods(this);

		// Get references and put them in the globals dict
		Class[] params = { ArrayList.class };
		Method reference;
		for (String name : functionNames) {
			reference = EnigmaBuiltinMethods.class.getMethod(name, params);
			globals.put(name, new EnigmaVariable(reference, EnigmaVariableType.BUILTINCODE));
		}
	}

	// Remove comments and all-whitespace lines from code
	private String removeComments(String code) {
		String ret = "";
		for (String line : code.split("\n")) {
			for (int i = 0; i < line.length(); i++) {
				int c = line.codePointAt(i);
				if (c == 35) { // 35 == '#'
					ret += "\n";
					break;
				}
				if (c != 32 && c != 9) { // 32 == ' ', 9 == '\t'
					ret += line + "\n";
					break;
				}
			}
		}
		return ret;
	}
	

	// Run method stored in a variable
	public EnigmaVariable runMethod(EnigmaVariable var,
									EnigmaVariableDictList vars,
									ArrayList<EnigmaVariable> methodArgs)
		throws Exception {
		if (var == null || !var.isExecutable()) {
			putError("Value " + var.toRepresentationString() + " is not executable.");
			return vNone();
		}

		if (var.isBuiltinCode()) {
			Method method = var.getBuiltinCode();
			Object[] args = { methodArgs };
			// Builtins such as loop and act run code in the scope of the code that called them
			currentVars = vars;
			// Method.invoke wraps exceptions thrown by a builtin in InvocationTargetException.
			return (EnigmaVariable)method.invoke(builtinMethods, args);
		}
		else if (var.isCode()) {
			String code = var.getString();
			return parseCode(code, vars, methodArgs);
		}

		return vNone();
	}

	/**
	 * Writes to whatever "stderr" holds at the time, so a script that rebinds it redirects errors;
	 * if it is not a PrintStream the message is dropped.
	 */
	public void putError(String s) {
		if (showErrors) {
			try {
				((PrintStream)globals.getVariable("stderr").getValue()).println("Error: " + s);
			}
			catch (ClassCastException e) {}
		}
	}

	/**
	 * Returns null rather than throwing so the token can be treated as a name. BigDecimal accepts
	 * exponents, so "1e3" is the number 1000, not a name.
	 */
	public BigDecimal stringToNumber(String s) {
		BigDecimal number;
		try {
			number = new BigDecimal(s);
		} catch (NumberFormatException e) {return null;}
		return number;
	}

	/**
	 * Returns the value bound to "return" in this code's own dict, or none. "temp" is not
	 * returned.
	 */
	public EnigmaVariable parseCode(String code,
									EnigmaVariableDictList callerVars,
									ArrayList<EnigmaVariable> methodArgs)
		throws Exception {
		// Must come first: the checks below read the first character.
		if (code.length() == 0)
			return vNone();

		// Create new dict and implement given vars in this
		EnigmaVariableDictList vars = new EnigmaVariableDictList();

		// Local copy of vars
		for (EnigmaVariableDict dict : callerVars)
			vars.add(dict);

		// Inserted at index 0, so names bound here shadow outer ones.
		EnigmaVariableDict currentDict = vars.addDict();
		
		// Save arguments
		currentDict.put("args", new EnigmaVariable(methodArgs, EnigmaVariableType.LIST));
		
		// Create temporary return value
		EnigmaVariable tempReturnVal = vNone();
		// The same object stays in the dict; '|' overwrites it in place, so later reads of "temp"
		// see the newest value.
		currentDict.put("temp", tempReturnVal);
		
		// Is it global?
		boolean isGlobal;
		if (code.codePointAt(0) == 42) { // 42 == '*'
			isGlobal = true;
			code = code.substring(1);
		}
		else
			isGlobal = false;

		// Is there a custom arg list?
		if (code.codePointAt(0) == 47) { // 47 == '/'
			int end = code.indexOf('/', 1);
			String argList = code.substring(1,end);
			String[] arguments = argList.trim().split("[,\\s]+"); // Args in the args list are separated by commas and/or spaces
			code = code.substring(end+1);
			int aNr = 0;
			int aNrMax = methodArgs.size();
			for (String name : arguments) {
				if (aNr < aNrMax)
					currentDict.put(name.trim(), methodArgs.get(aNr));
				else
					currentDict.put(name.trim(), vNone());
				aNr++;
			}
		}

		int i = 0;
		int c = 0;
		int cPrev = 0;
		int cNext = 0;
		String s = "";
		String cStr = "";

		// Save variables and methods here
		ArrayList<ArrayList<EnigmaVariable> > groups = new ArrayList<ArrayList<EnigmaVariable> >();
		groups.add(new ArrayList<EnigmaVariable>());
		int groupNr = 0;
		ArrayList<EnigmaVariable> group = groups.get(groupNr);

		// A pending '=', '*' or '!' runs only when the next prefix character arrives, so a block's
		// last statement needs a trailing ';' to take effect.
		byte waitingForPrefixParse = 0;  // 0 == waiting for prefix, prefix parsing is over
                                         // 1 == code block, 2 == string, 3 == variable
		int prefix = 0;					 // 0 == nothing, 61 == '=', 42 == '*', 33 == '!'
		
		byte waitingForCodeOrStringParse = 0; // Needed to save what character the string parsing is waiting for
											  // (only used for code block and string parsing)

		ArrayList<Byte> waitingForCodeOrStringParseArray = new ArrayList<Byte>();
		waitingForCodeOrStringParseArray.add(waitingForCodeOrStringParse);
		while (i < code.length()) {
			cStr = code.substring(i,i+1);
			c = cStr.codePointAt(0);
			try {cPrev = code.substring(i-1,i).codePointAt(0);}
			catch (StringIndexOutOfBoundsException e) {cPrev = 0;}
			String cNextStr;
			try {cNextStr = code.substring(i+1,i+2); cNext = cNextStr.codePointAt(0);}
			catch (StringIndexOutOfBoundsException e) {cNextStr = ""; cNext = 0;}

			if (waitingForPrefixParse == 0) {
				// Characters allowed by the prefix parser
				boolean isPrefixChar =
					c == 61 || // 61 == '='
					c == 42 || // 42 == '*'
					c == 33 || // 33 == '!'
					c == 124 || // 124 == '|'
					c == 59; // 59 == ';'

				// Whitespace and commas only separate tokens.
				if (c == 32 || c == 10 || c == 9 || c == 44) { // 32 == ' ', 10 == '\n', 9 == '\t', 44 == ','
					// No-action characters. They have no special meaning here.
					i++;
					continue;
				} else if (!isPrefixChar) {
					// OK, now we seem to have either a piece of code or a string or a variable!
					// Let's put it in s.
					s = "";
					if (c == 123) { // 123 == '{'
						waitingForPrefixParse = 1;
						i++;
					} else if (c == 34) { // 34 == '"'
						waitingForPrefixParse = 2;
						i++;
					} else {
						// i is not advanced, so this first character is read again and appended
						// while reading the name.
						waitingForPrefixParse = 3;
					}
					continue;
				} else { // It's a special character used by the prefix parser.
					// The pending operation finishes before the new prefix starts.
					if (prefix == 61 || prefix == 42) {
						// Save the values of the previous group in the names of the current group
						EnigmaVariable destVar;
						// One value is assigned as itself, several as a list: "1 2 = x;" gives x =
						// [1, 2].
						if (groups.get(groupNr-1).size() == 1) {
							destVar = groups.get(groupNr-1).get(0);
						}
						else {
							destVar = new EnigmaVariable(groups.get(groupNr-1), EnigmaVariableType.LIST);
						}
						if (group.size() == 0) {
							putError("There is no variable to save the variables in.");
						}
						for (EnigmaVariable variable : group) {
							if (variable.isNone() && variable.getValue() instanceof String) {
								// A new name (an existing variable holding none has no name as its value)
								// Set completely inside of function
								if (isGlobal || prefix == 42)
									// Set global using this command
									globals.put(variable.getString(), destVar);
								else
									// Set function locally
									currentDict.put(variable.getString(), destVar);
							}
							else {
								// Overwrites the existing object, so the change shows in whichever
								// scope it was found in.
								variable.setVariable(destVar);
							}
						}
						// The name group is replaced by the values, so "5 = a = b;" assigns 5 to
						// both.
						groups.remove(groupNr);
						groups.add(groupNr, groups.get(groupNr-1));
					}
					else if (prefix == 33) {
						// Run the code objects of the current group, using the previous group as arguments
						ArrayList<EnigmaVariable> argsFromGroup = groups.get(groupNr-1);
						// A single list value is unpacked so its elements become the arguments.
						if (argsFromGroup.size() == 1 && argsFromGroup.get(0).isList())
							argsFromGroup = argsFromGroup.get(0).getList();
						if (group.size() == 0) {
							putError("There is no code to execute.");
						}
						else {
							// Several code values form a pipeline: each gets the previous result
							// as its only argument, so "x !f g" runs g(f(x)).
							for (EnigmaVariable meth : group) {
								EnigmaVariable result = runMethod(meth, vars, argsFromGroup);
								argsFromGroup = new ArrayList<EnigmaVariable>();
								argsFromGroup.add(result);
							}
							group.clear();
							// A list result is unpacked into the group, so a following '!' or '='
							// sees separate values.
							if (argsFromGroup.size() == 1 && argsFromGroup.get(0).isList())
								argsFromGroup = argsFromGroup.get(0).getList();
							group.addAll(argsFromGroup);
						}
					}

					// Only '=', '*' and '!' open a group; '|' without a pending '!' is skipped.
					if (c == 61 || c == 42 || c == 33) {
						groupNr++;
						groups.add(new ArrayList<EnigmaVariable>());
						group = groups.get(groupNr);
					}
					
					if (c == 61) {
						// 61 == '='
						prefix = 61;
					}
					else if (c == 42) {
						// 42 == '*'
						prefix = 42;
					}
					else if (c == 33) {
						// 33 == '!'
						prefix = 33;
					}
					else if (c == 59 || (c == 124 && prefix == 33)) {
						// 59 == ';' ; 124 == '|'
						if (c == 124 && prefix == 33) {
							EnigmaVariable ret;
							if (group.size() == 1)
								ret = group.get(0);
							else
								ret = new EnigmaVariable(group, EnigmaVariableType.LIST);
							// setVariable keeps the same object that "temp" is bound to.
							tempReturnVal.setVariable(ret);
						}

						s = "";
						groups.clear();
						groups.add(new ArrayList<EnigmaVariable>());
						groupNr = 0;
						group = groups.get(groupNr);
						waitingForPrefixParse = 0;
						prefix = 0;
					}
					i++;
					continue;
				}
			} else if (waitingForPrefixParse == 1) {
				// We're waiting for a piece of code!
				if (waitingForCodeOrStringParse == 0) {
					// The outer braces are not kept in s; the opening one was skipped when the
					// block began.
					if (c == 125) { // 125 == '}'
						waitingForPrefixParse = 0;
						if (prefix == 61 || prefix == 42) {
							// Forget the value - You can't use code as variable names
							putError("A piece of code ("
									 + (new EnigmaVariable(s, EnigmaVariableType.CODE)).toRepresentationString() +
									 ") cannot be used as a variable name.");
						}
						else {
							group.add(new EnigmaVariable(s, EnigmaVariableType.CODE));
						}
						i++;
						continue;
					}

					// Nested braces and quotes are tracked so an inner '}' or '"' does not end the
					// block.
					if (c == 123) { // 123 == '{'
						waitingForCodeOrStringParse = 123;
						waitingForCodeOrStringParseArray.add(waitingForCodeOrStringParse);
					}
					else if (c == 34) { // 34 == '"'
						waitingForCodeOrStringParse = 34;
						waitingForCodeOrStringParseArray.add(waitingForCodeOrStringParse);
					}
				} else if (waitingForCodeOrStringParse == 123) {
					// We're waiting for '}'. Or for something evil that can confuse us. :D
					if (c == 34) { // 34 == '"'
						waitingForCodeOrStringParse = 34;
						waitingForCodeOrStringParseArray.add(waitingForCodeOrStringParse);
					} else if (c == 125) { // 125 == '}'
						int size = waitingForCodeOrStringParseArray.size() - 1;
						waitingForCodeOrStringParseArray.remove(size);
						waitingForCodeOrStringParse = waitingForCodeOrStringParseArray.get(size-1);
					} else if (c == 123) { // 123 == '{'
						waitingForCodeOrStringParseArray.add(waitingForCodeOrStringParse);
					} 
				} else if (waitingForCodeOrStringParse == 34) {
					// We're waiting for '"'
					if (c == 34 && cPrev != 92) { // 92 == '\'
						int size = waitingForCodeOrStringParseArray.size() - 1;
						waitingForCodeOrStringParseArray.remove(size);
						waitingForCodeOrStringParse = waitingForCodeOrStringParseArray.get(size-1);
					}
				}
				s += cStr;
				i++;
			} else if (waitingForPrefixParse == 2) {
				// We're waiting for a string!
				if (c == 92) {  // 92 == '\'
					// Check for '\n' and '\t'
					if (cNext == 110) // 110 == 'n'
						s += "\n";
					else if (cNext == 116) // 116 == 't'
						s += "\t";
					else if (cNext == 10) { // 10 == '\n'
						; // Omit linebreak if '\' is the last non-whitespace character in the current line
					}
					else
						s += cNextStr;
					i += 2;
					continue;
				} else if (c == 34) { // 34 == '"'
					waitingForPrefixParse = 0;
					if (prefix == 33) { // 33 == '!'
						putError("A string ("
								 + (new EnigmaVariable(s, EnigmaVariableType.STRING)).toRepresentationString() +
								 ") cannot be used as a code object.");
					}
					else if (prefix == 61 || prefix == 42) { // 61 == '=', 42 == '*'
						// Forget the variable
						putError("A string ("
								 + (new EnigmaVariable(s, EnigmaVariableType.STRING)).toRepresentationString() +
								 ") cannot be used as a variable name.");
					}
					else {
						group.add(new EnigmaVariable(s, EnigmaVariableType.STRING));
					}
					i++;
					continue;
				} else {
					// We're in a string and no special characters exist which we respond to, so just add the character
					s += cStr;
					i++;
				}
			} else if (waitingForPrefixParse == 3) {
				// We're waiting for a variable!
				if (c == 32 || c == 10 || c == 9 || c == 44 || c == 61 || c == 42 || c == 33 || c == 124 || c == 59) {
					// OK, time to find out. Variable or not? All will be revealed! :B
					// (The delimiter is not consumed here; the prefix parser handles it next)
					waitingForPrefixParse = 0;
					BigDecimal number = stringToNumber(s);
					// With no prefix, numeric text is a number even if a variable has that name.
					if (prefix == 0) {
						if (number != null) {
							group.add(new EnigmaVariable(number, EnigmaVariableType.NUMBER));
						}
						else {
							EnigmaVariable value = vars.getVariable(s);
							if (value != null)
								group.add(value);
							else
								putError("Variable \"" + s + "\" does not exist.");
						}
					}
					else if (prefix == 33) {
						EnigmaVariable var = vars.getVariable(s);
						if (var != null) {
							if (var.isExecutable())
								group.add(var);
							else
								putError("Variable \"" + s + "\" is not a code object.");
						}
						else
							putError("Variable \"" + s + "\" does not exist.");
					}
					else if (prefix == 61 || prefix == 42) {
						EnigmaVariable var = vars.getVariable(s);
						if (var != null) {
							group.add(var);
						}
						else if (number == null) {
							// NONE type with the name as value marks a name that does not exist
							// yet.
							group.add(new EnigmaVariable(s, EnigmaVariableType.NONE));
						}
						else {
							// Numbers cannot be used as variable names
							putError("A number ("
									 + (new EnigmaVariable(number, EnigmaVariableType.NUMBER)).toRepresentationString() +
									 ") cannot be used as a variable name.");
						}
					}
				}
				else {
					s += cStr;
					i++;
				}
			}
		}

		EnigmaVariable ret = currentDict.getVariable("return");
		if (ret == null)
			ret = vNone();

		return ret;
	}
	
}
