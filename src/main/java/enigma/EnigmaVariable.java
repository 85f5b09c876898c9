/*
 * Holds one interpreter value as an untyped content object plus an EnigmaVariableType tag. The
 * typed getters cast the content without checking the tag, so callers test with the matching
 * is-method first. setVariable overwrites both fields in place, so every holder of the same
 * EnigmaVariable object sees the change, while the copy constructor makes a new holder. toString
 * and toRepresentationString render values for output and error messages.
 */
package enigma;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;

public class EnigmaVariable  {
	private Object content;
	private EnigmaVariableType contentType;

	
	public EnigmaVariable(Object newContent, EnigmaVariableType newType) {
		setValue(newContent);
		setType(newType);
	}

	// Copies the value and type of the given variable
	public EnigmaVariable(EnigmaVariable var) {
		setVariable(var);
	}

	// Functions for setting variable content, type and both
	
	public void setValue(Object newContent) {
		content = newContent;
	}

	public void setType(EnigmaVariableType newType) {
		contentType = newType;
	}

	/**
	 * Copies the content reference, not the content itself, so a list copied this way still shares
	 * the same ArrayList with its source.
	 */
	public void setVariable(EnigmaVariable newVar) {
		setValue(newVar.getValue());
		setType(newVar.getType());
	}
	
	// Functions for getting variable content, type and simplified type checking
	
	public Object getValue() {
		return content;
	}

	public EnigmaVariableType getType() {
		return contentType;
	}

	public boolean hasType(EnigmaVariableType type) {
		return type == getType();
	}

	public boolean isCode() {
		return hasType(EnigmaVariableType.CODE);
	}

	public String getCode() {
		return getString();
	}

	public boolean isBuiltinCode() {
		return hasType(EnigmaVariableType.BUILTINCODE);
	}

	public Method getBuiltinCode() {
		return (Method)getValue();
	}

	/**
	 * Both interpreted code text and reflected builtin methods count as runnable.
	 */
	public boolean isExecutable() {
		return isCode() || isBuiltinCode();
	}
	
	public boolean isList() {
		return hasType(EnigmaVariableType.LIST);
	}

	public ArrayList<EnigmaVariable> getList() {
		return (ArrayList<EnigmaVariable>)getValue();
	}

	public boolean isString() {
		return hasType(EnigmaVariableType.STRING);
	}
	
	public String getString() {
		return (String)getValue();
	}

	public boolean isNumber() {
		return hasType(EnigmaVariableType.NUMBER);
	}
	
	public BigDecimal getNumber() {
		return (BigDecimal)getValue();
	}

	public boolean isFile() {
		return hasType(EnigmaVariableType.FILE);
	}

	public boolean isBoolean() {
		return hasType(EnigmaVariableType.BOOLEAN);
	}
		
	public boolean getBoolean() {
		return (Boolean)getValue();
	}

	public boolean isNone() {
		return hasType(EnigmaVariableType.NONE);
	}
	
	@Override
	public String toString() {
		if (isList()) {
			// Joins each element's representation with ", " and then strips the leading separator;
			// an empty list gives "[]", and [1, "a"] prints with the string quoted.
			String ret = "";
			for (EnigmaVariable val : getList()) {
				ret += ", " + val.toRepresentationString();
			}
			if (getList().size() > 0)
				ret = ret.substring(2);
			return "[" + ret + "]";
		}
		else if (isFile()) {
			// A file is labelled by which stream type its content casts to: input is tried first,
			// then output, otherwise plain "{file}".
			try {
				InputStream reader = (InputStream)getValue();
				return "{file[in]}";
			} catch (Exception e) {
				try {
					OutputStream writer = (OutputStream)getValue();
					return "{file[out]}";
				} catch (Exception f) {
					return "{file}";
				}
			}
		}
		else if (isBuiltinCode()) {
			// Method.toString gives text like "public ...
			// enigma.EnigmaBuiltinMethods.str(java.util.ArrayList)"; cutting at '(' and then after
			// the last '.' leaves "str".
			String s = content.toString();
			s = s.substring(0, s.indexOf('('));
			s = s.substring(s.lastIndexOf('.') + 1);
			return "{builtincode:" + s + "}";
		}
		else if (isBoolean()) {
			return getBoolean() ? "true" : "false";
		}
		else if (isNumber()) {
			return getNumber().toPlainString();
		}
		else if (isNone()) {
			return "none";
		}
		else {
			// Code and string values land here and print their raw text.
			return content.toString();
		}
	}

	public String toRepresentationString() {
		if (isCode()) {
			return "{" + toString() + "}";
		}
		else if (isString()) {
			// Escapes quotes, newlines and tabs back into backslash forms, so a"b becomes "a\"b".
			return "\"" + getString().replaceAll("\"", "\\\\\"").replaceAll("\n", "\\\\n").replaceAll("\t", "\\\\t") + "\"";
		}
		else {
			return toString();
		}
	}
	
	public String getTypeString() {
		return contentType.toString();
	}
	
}
