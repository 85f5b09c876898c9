package enigma;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

/**
 * Holds the interpreter's builtin functions. Each one takes the argument list as given. Many of
 * them overwrite the argument objects' values and types rather than making new objects. Problems
 * are reported through logic.putError, and usually None is returned.
 */
public class EnigmaBuiltinMethods
{
    private EnigmaLogic logic;
    
    /** Constructor
     * 
     * @param logic is the interpreter logic used for errors, values and running code
     */
    public EnigmaBuiltinMethods(EnigmaLogic logic)
    {
        this.logic = logic;
    }
    
    /** Returns a list of values from a list or if not a list, returns that value as part of a new list.
     * 
     * @param object can be a list
     * @return a list of values
     */
    public ArrayList<EnigmaVariable> toList(EnigmaVariable object)
    {
        // A non-list, including None, becomes a new one-element list, so None gives [None] and not
        // [].
        if (object.isList())
        {
            return object.getList();
        }
        else
        {
            ArrayList<EnigmaVariable> newItemsArray = new ArrayList<EnigmaVariable>();
            newItemsArray.add(object);
            return newItemsArray;
        }
    }
    
    /** Returns the only item, or all items wrapped in a list.
     * 
     * @param items
     */
    private EnigmaVariable decide(ArrayList<EnigmaVariable> items)
    {
        // A single item comes back unwrapped, and no items give an empty list.
        if (items.size() == 1)
        {
            return items.get(0);
        }
        else
        {
            return new EnigmaVariable(items, EnigmaVariableType.LIST);
        }
    }
    
    /** Converts each object into a string.
     * 
     * @param items
     * @return
     */
    public EnigmaVariable str(ArrayList<EnigmaVariable> items)
    {
        // The argument objects themselves are overwritten, not copies of them.
        for (EnigmaVariable item : items)
        {
            item.setValue(item.toString());
            item.setType(EnigmaVariableType.STRING);
        }
        return decide(items);
    }
    
    /** Converts numbers and booleans to numbers.
     * 
     * @param items
     * @return
     */
    public EnigmaVariable num(ArrayList<EnigmaVariable> items)
    {
        for (EnigmaVariable item : items)
        {
            // None counts as 0 here, the same as False.
            if (item.isBoolean() || item.isNone())
            {
                // Boolean; True = 1, False = 0
                if (item.isBoolean() && item.getBoolean())
                {
                    item.setValue(new BigDecimal(1));
                }
                else
                {
                    item.setValue(new BigDecimal(0));
                }
                item.setType(EnigmaVariableType.NUMBER);
            }
            else
            {
                // Other values
                try
                {
                    // Convert to BigDecimal from string
                    item.setValue(new BigDecimal(item.getValue().toString()));
                    // This is reached only when parsing succeeded. An item that fails keeps its
                    // old value and type and still appears in the result.
                    item.setType(EnigmaVariableType.NUMBER);
                }
                catch (Exception e)
                {
                    // Put error message
                    logic.putError("num: Value " + item.toRepresentationString() + " cannot be converted to a number.");
                }
            }
        }
        return decide(items);
    }
    
    /** Expands all lists to its component values.
     * 
     * @param items
     * @return
     */
    public EnigmaVariable list(ArrayList<EnigmaVariable> items)
    {
        // Stores the new items
        ArrayList<EnigmaVariable> newItems = new ArrayList<EnigmaVariable>();

        // Loop through each item in items
        for (EnigmaVariable item : items)
        {
            // Only one level is flattened: list(1, [2, [3]]) gives [1, 2, [3]]. The result is
            // always a list, even for one argument.
            if (item.isList())
            {
                // Loop through each item in item and add them to newItems
                for (EnigmaVariable i : item.getList())
                {
                    newItems.add(i);
                }
            }
            else
            {
                newItems.add(item);
            }
        }

        return new EnigmaVariable(newItems, EnigmaVariableType.LIST);
    }
    
    /** Computes whether an object is True or False. Anything that isn't defined or is equivalent to 0, an empty list, or an empty string is considered False.
     * 
     * @param items
     * @return
     */
    public EnigmaVariable bool(ArrayList<EnigmaVariable> items)
    {
        for (EnigmaVariable item : items)
        {
            // && binds tighter than ||, so this reads: None, or none of builtin code, a file,
            // non-empty code or string, a non-empty list, a non-zero number, or True. Any other
            // type ends up False. compareTo makes 0.00 False just like 0.
            if (item.isNone() || (!(item.isBuiltinCode() || item.isFile() || (item.isCode() || item.isString()) && !"".equals(item.getString()) || item.isList() && item.getList().size() > 0 || item.isNumber() && item.getNumber().compareTo(BigDecimal.ZERO) != 0 || item.isBoolean() && item.getBoolean())))
            {
                // Either it's an empty list, an empty string, a None object, 0 or False and returns False
                item.setValue(false);
            }
            else
            {
                // Anything else is True
                item.setValue(true);
            }
            item.setType(EnigmaVariableType.BOOLEAN);
        }
        return decide(items);
    }
    
    /** Converts the parameters into code.
     * 
     * @param items
     * @return
     */
    public EnigmaVariable code(ArrayList<EnigmaVariable> items)
    {
        for (EnigmaVariable item : items)
        {
            item.setValue(item.toString());
            item.setType(EnigmaVariableType.CODE);
        }
        return decide(items);
    }
    
    /** Converts each object to a string method that can be copied and pasted into code.
     * 
     * @param items
     * @return
     */
    public EnigmaVariable repr(ArrayList<EnigmaVariable> items)
    {
        for (EnigmaVariable item : items)
        {
            item.setValue(item.toRepresentationString());
            item.setType(EnigmaVariableType.STRING);
        }
        return decide(items);
    }
    
    /** Converts each object to a string naming its type.
     * 
     * @param items
     * @return
     */
    public EnigmaVariable type(ArrayList<EnigmaVariable> items)
    {
        for (EnigmaVariable item : items)
        {
            item.setValue(item.getTypeString());
            item.setType(EnigmaVariableType.STRING);
        }
        return decide(items);
    }
    
    public EnigmaVariable len(ArrayList<EnigmaVariable> items)
    {
        // Loop through each item in items
        for (EnigmaVariable item : items)
        {
            // Builtin code and None have length 0, and True has length 1. Lists count their
            // top-level elements, and anything else counts the characters of its text form.
            if (item.isBuiltinCode() || item.isNone())
            {
                item.setValue(new BigDecimal(0));
            }
            else if (item.isBoolean())
            {
                // If item is true, return a 1
                if (item.getBoolean())
                {
                    item.setValue(new BigDecimal(1));
                }
                else
                {
                    item.setValue(new BigDecimal(0));
                }  
            }
            else if (item.isList())
            {
                // Return the size of the list
                item.setValue(new BigDecimal(item.getList().size()));
            }
            else
            {
                // Other objects
                // Get string representation, and return the length using the length() method in string
                item.setValue(new BigDecimal(item.toString().length()));
            }
            item.setType(EnigmaVariableType.NUMBER);
        }

        return decide(items);
    }
    
    public EnigmaVariable clone(ArrayList<EnigmaVariable> items)
    {
        // Stores the cloned items
        ArrayList<EnigmaVariable> clonedArray = new ArrayList<EnigmaVariable>();

        // Loop through each object in items
        for (EnigmaVariable item : items)
        {
            // If list, then clone the objects in the list
            if (item.isList())
            {
                // Nested lists are cloned recursively. The recursive result passes through decide,
                // so an empty list comes back as a new empty list.
                EnigmaVariable clonedList = clone(item.getList());
                if (item.getList().size() == 1)
                {
                    // decide gives a single object back alone, so put it in a list again
                    clonedList = new EnigmaVariable(new ArrayList<EnigmaVariable>(Arrays.asList(clonedList)), EnigmaVariableType.LIST);
                }
                clonedArray.add(clonedList);
            }
            else
            {
                // Get value and clone
                Object value;
                if (item.isString() || item.isCode())
                {
                    value = new String(item.getString());
                }
                else if (item.isNumber())
                {
                    // Going through toString keeps the scale, so 2.50 stays 2.50 in the copy.
                    value = new BigDecimal(item.getNumber().toString());
                }
                else if (item.isBoolean())
                {
                    value = new Boolean(item.getBoolean());
                }
                else
                {
                    // Any other value object is shared by the clone; only the wrapper is new.
                    value = item.getValue();
                }

                // Create new object
                EnigmaVariable clone = new EnigmaVariable(value, item.getType());

                // Append clone
                clonedArray.add(clone);
            }
        }

        // A single argument comes back unwrapped. Callers that need a list must pass the result
        // through toList.
        return decide(clonedArray);
    }
    
    /**
     * slice(object, start, end). start defaults to 0. end defaults to -1, which stands for the end
     * of the string or list, so an explicit -1 means the same. Fractional positions are truncated
     * by intValue.
     */
    public EnigmaVariable slice(ArrayList<EnigmaVariable> items)
    {
        if (items.size() == 0)
        {
            logic.putError("slice: There are no variables to slice.");
            return logic.vNone();
        }
        
        // Get object
        EnigmaVariable object = items.get(0);
        // Arguments are taken off the front, so after this the start is at index 0.
        items.remove(0);
        
        // Getting start argument
        int start;
        
        if (items.size() > 0)
        {
            try
            {
                start = items.get(0).getNumber().intValue();
                items.remove(0);
            }
            catch (Exception e)
            {
                start = 0;
                // Put error message
                logic.putError("slice: Start argument is not a number.");
            }
        }
        else
        {
            start = 0;
        }
        
        // Getting end argument
        int end;
        
        if (items.size() > 0)
        {
            try
            {
                end = items.get(0).getNumber().intValue();
            }
            catch (Exception e)
            {
                end = -1;
                // Put error message
                logic.putError("slice: End argument is not a number.");
            }
        }
        else
        {
            end = -1;
        }
        
        // Slice string or list
        if (object.isString())
        {
            // For string objects
            String string = object.getString();
            
            if (end == -1)
            {
                end = string.length();
            }
            
            try
            {
                // substring throws for a negative start, a start past the end, or an end past the
                // length. All of these give "": slicing "abc" from 2 to 1 gives "".
                object.setValue(string.substring(start, end));
            }
            catch (StringIndexOutOfBoundsException e)
            {
                object.setValue("");
            }
        }
        else if (object.isList())
        {
            // For list objects
            ArrayList<EnigmaVariable> list = object.getList();
            
            if (end == -1)
            {
                end = list.size();
            }
            
            // This is counted from the size before anything is removed from the front, so the tail
            // trim stays right. Example: 5 items, start 1, end 3 gives a remainder of 2; one item
            // is dropped from the front and two from the back, leaving the items at 1 and 2.
            int listRemaining = list.size() - end;
            
            // Starting from beginning
            while (start > 0)
            {
                // A removal past the end throws and is ignored, so a start beyond the size leaves
                // an empty list.
                try
                {
                    list.remove(0);
                }
                catch (Exception e) {}
                
                start--;
            }
            
            // Starting from end
            while (listRemaining > 0)
            {
                try
                {
                    list.remove(list.size() - 1);
                }
                catch (Exception e) {}
                
                listRemaining--;
            }
            
            object.setValue(list);
        }
        else
        {
            // Put error message
            logic.putError("slice: Value " + object.toRepresentationString() + " cannot be sliced.");
        }
        
        // The first argument object is returned with its value replaced. A value that cannot be
        // sliced comes back unchanged after the error.
        return object;
    }
    
    /** Repeatedly runs the code until it returns a False value.
     * 
     * @param items
     * @throws Exception
     */
    public EnigmaVariable loop(ArrayList<EnigmaVariable> items) throws Exception
    {
        if (items.size() == 0)
        {
            return logic.vNone();
        }
        
        EnigmaVariable action = items.get(0);
        
        if (!action.isExecutable())
        {
            logic.putError("loop: Value " + action.toRepresentationString() + " is not executable.");
            return logic.vNone();
        }
        
        // Get parameters
        items.remove(0);
        
        // Variables used for every run of the method
        EnigmaVariableDictList callerVars = logic.currentVars;
        
        // Continuously run method and feed parameters
        ArrayList<EnigmaVariable> helperArray = new ArrayList<EnigmaVariable>();
        EnigmaVariable value = null;
        
        // Run code until false
        do
        {
            helperArray.clear();
            // Every run uses the variables captured before the loop and the same remaining items.
            // bool then overwrites the returned object with a boolean. The action always runs at
            // least once, and a None result ends the loop.
            helperArray.add(logic.runMethod(action, callerVars, items));
            value = bool(helperArray);
        }
        while (value.getBoolean());
        
        // Return None
        return logic.vNone();
    }
    
    public EnigmaVariable open(ArrayList<EnigmaVariable> items)
    {
        if (items.size() == 0)
        {
            logic.putError("open: There is no filename.");
            return logic.vNone();
        }
        
        // Get filename
        EnigmaVariable filename = items.get(0);
        
        if (!filename.isString())
        {
            logic.putError("open: Value " + filename.toRepresentationString() + " is not a string.");
            return logic.vNone();
        }
        
        // Convert filename to string
        String fname = filename.getString();
        String type;
        
        // Get file open mode
        if (items.size() > 1)
        {
            EnigmaVariable ftype = items.get(1);
            
            if (ftype.isString())
            {
                type = ftype.getString();
            }
            else
            {
                logic.putError("open: Value " + ftype.toRepresentationString() + " is not a string.");
                // A mode that is not a string is reported, but the file is still opened for
                // reading.
                type = "r";
            }
        }
        else
        {
            type = "r";
        }
        
        // Create file object
        try
        {
            // "w" truncates or creates the file and "a" appends. Any other mode, including unknown
            // strings, opens for reading. A failure to open ends in None.
            EnigmaVariable file;
            // Open in write mode
            if (type.equals("w"))
            {
                file = new EnigmaVariable(new FileOutputStream(fname), EnigmaVariableType.FILE);
            }
            // Open in append mode
            else if (type.equals("a"))
            {
                file = new EnigmaVariable(new FileOutputStream(fname, true), EnigmaVariableType.FILE);
            }
            // Open in read mode
            else
            {
                file = new EnigmaVariable(new FileInputStream(fname), EnigmaVariableType.FILE);
            }
            return file;
        }
        catch (IOException e)
        {
            // Put error message
            logic.putError("A problem occured with the file " + filename.toRepresentationString() + ".");
        }
        
        return logic.vNone();
    }
    
    public EnigmaVariable close(ArrayList<EnigmaVariable> items) throws IOException
    {
        // Loops through each file
        for (EnigmaVariable file : items)
        {
            if (file.isFile())
            {
                // The stream's direction is not recorded, so an input cast is tried first and an
                // output cast after it. A value that fails both is skipped without a message.
                try
                {
                    ((InputStream)file.getValue()).close();
                }
                catch (Exception e)
                {
                    try
                    {
                        ((OutputStream)file.getValue()).close();
                    }
                    catch (Exception e1)
                    {
                        continue;
                    }
                }
            }
            else
            {
                // Put error message
                logic.putError("close: Value" + file.toRepresentationString() + " is not a file.");
                continue;
            }
        }
        
        // Returns None
        return logic.vNone();
    }
    
    public EnigmaVariable read(ArrayList<EnigmaVariable> items) throws IOException
    {
        if (items.size() == 0)
        {
            // Put error message
            logic.putError("read: There is no file.");
        }
        else
        {
            // Get file
            EnigmaVariable file = items.get(0);
            if (file.isFile())
            {
                try
                {
                    // Read file
                    InputStream inputStream = (InputStream)items.get(0).getValue();
                    items.remove(0);
                    String character = "";
                    
                    // Read a character
                    int[] buffer = new int[1];
                    // Each call reads one byte. At end of file the result is "", which is the only
                    // end signal; errors give None instead.
                    buffer[0] = inputStream.read();
                    
                    // Check if there is a character left
                    if (buffer[0] != -1)
                    {
                        // The byte's value, 0 to 255, is used directly as the character's code
                        // point.
                        character = new String(buffer, 0, 1);
                    }
                    
                    // Returns a string containing a character
                    return new EnigmaVariable(character, EnigmaVariableType.STRING);
                }
                catch (Exception e)
                {
                    // Put error message
                    logic.putError("read: File " + file.toRepresentationString() + " is not readable.");
                }
            }
            else
            {
                // Put error message
                logic.putError("read: Value " + file.toRepresentationString() + " is not a file.");
            }
        }
        
        // Returns None
        return logic.vNone();
    }
    
    public EnigmaVariable write(ArrayList<EnigmaVariable> items) throws IOException
    {
        if (items.size() == 0)
        {
            // Put error message
            logic.putError("write: There is no file.");
        }
        else
        {
            EnigmaVariable file = items.get(0);
            if (file.isFile())
            {
                // Write to file
                OutputStream outputStream;
                try
                {
                    // Only PrintStream and FileOutputStream values accept writes. A file opened
                    // for reading fails both casts and is reported.
                    outputStream = (PrintStream)items.get(0).getValue();
                }
                catch (ClassCastException e)
                {
                    try
                    {
                        outputStream = (FileOutputStream)items.get(0).getValue();
                    }
                    catch (ClassCastException e1)
                    {
                        // Put error message
                        logic.putError("write: File " + items.get(0).toRepresentationString() + " does not accept writes.");
                        return logic.vNone();
                    }
                }
                items.remove(0);
                
                // Check for lists
                if (items.size() == 1 && items.get(0).isList())
                {
                    // A single list argument is spread. Its elements are appended after it, then
                    // index 0, which is the list itself, is removed. Removing it first would lose
                    // the elements.
                    items.addAll(items.get(0).getList());
                    items.remove(0);
                }
                
                // Create text
                String text = "";
                
                // Loop through each string and add it to text
                for (EnigmaVariable item : items)
                {
                    // Items are joined with single spaces using their text form: write(f, "a", 1)
                    // writes "a 1". The leading space is cut below.
                    text += " " + item;
                }
                
                // Remove first space
                if (items.size() > 0)
                {
                    text = text.substring(1);
                }
                
                // Write string
                for (int i = 0; i < text.length(); i++)
                {
                    outputStream.write(text.codePointAt(i));
                }
                
                // flushes file
                outputStream.flush();
            }
            else
            {
                // Put error message
                logic.putError("write: Value " + file.toRepresentationString() + " is not a file.");
            }
        }
        
        // Returns None
        return logic.vNone();
    }
    
    /** Is helping method used by the greater and lesser methods.
     * 
     * @param items
     * @param greater a True value indicates the method will behave as greater otherwise lesser.
     * @return
     */
    private EnigmaVariable greaterOrLesser(ArrayList<EnigmaVariable> items, boolean greater)
    {
        // If the size of items is less than 2, return True
        if (items.size() < 2)
        {
            // With fewer than two arguments there is nothing to compare, so the result is True.
            return logic.vTrue();
        }
        
        // Is a helper variable used to decide to return True or False
        boolean foundSmaller;
        
        // Loop through each item in items
        String functionName;
        // This is a chained test over neighbouring pairs: greater(3, 2, 1) is True, while
        // greater(3, 3) and greater(1, 3, 2) are False. Equal neighbours fail both greater and
        // lesser.
        for (int i = 0; i < items.size() - 1; i++)
        {
            // Set default
            foundSmaller = false;
            
            // check if current and next number in argument is of type number
            EnigmaVariable currentItem = items.get(i);
            EnigmaVariable nextItem = items.get(i + 1);
            
            // A pair containing a non-number is reported and skipped; it does not by itself make
            // the result False.
            if (!currentItem.isNumber() || !nextItem.isNumber())
            {
                if (greater)
                {
                    functionName = "greater";
                }
                else
                {
                    functionName = "lesser";
                }
                
                // Put error message
                logic.putError(functionName + ": Value " + (currentItem.isNumber() ? nextItem : currentItem).toRepresentationString() + " is not a number.");
            }
            else
            {
                // Get numbers
                if (greater)
                {
                    // Check if first number is greater than second number
                    if (currentItem.getNumber().compareTo(nextItem.getNumber()) > 0)
                    {
                        foundSmaller = true;
                    }
                    else
                    {
                        foundSmaller = false;
                    }
                }
                else
                {
                    // Check if first number is smaller than second number
                    if (currentItem.getNumber().compareTo(nextItem.getNumber()) < 0)
                    {
                        foundSmaller = true;
                    }
                    else
                    {
                        foundSmaller = false;
                    }
                }
                // Check if not smaller/greater
                if (foundSmaller == false)
                {
                    // If not smaller/greater, returns False
                    return logic.vFalse();
                }
            }
        }
        
        // Returns a True object if all the numbers in items are smaller/greater
        return logic.vTrue();
    }
    
    public EnigmaVariable greater(ArrayList<EnigmaVariable> items)
    {
        return greaterOrLesser(items, true);
    }
    
    public EnigmaVariable lesser(ArrayList<EnigmaVariable> items)
    {
        return greaterOrLesser(items, false);
    }
    
    /** Compares two lists element by element.
     * 
     * @param items
     * @param secondItems
     * @return
     */
    private boolean listsEqual(ArrayList<EnigmaVariable> items, ArrayList<EnigmaVariable> secondItems)
    {
        // Check length of two lists
        if (items.size() != secondItems.size())
        {
            return false;
        }

        // Loop through each item in secondItems and compare it to the item in items
        for (int i = 0; i < secondItems.size(); i++)
        {
            // Get items
            EnigmaVariable item = items.get(i);
            EnigmaVariable secondItem = secondItems.get(i);

            // Check type
            if (item.getType() != secondItem.getType())
            {
                return false;
            }

            if (secondItem.isList())
            {
                // Compare lists
                if (!listsEqual(item.getList(), secondItem.getList()))
                {
                    return false;
                }
            }
            else
            {
                // Create array
                ArrayList<EnigmaVariable> compareArray = new ArrayList<EnigmaVariable>();
                compareArray.add(item);
                compareArray.add(secondItem);
                
                // Non-list elements are compared by equal with exactly two items.
                if (!equal(compareArray).getBoolean())
                {
                    return false;
                }
            }
        }

        return true;
    }
    
    /** Compares the objects to determine if they are equal.
     * 
     * @param items
     * @return
     */
    public EnigmaVariable equal(ArrayList<EnigmaVariable> items)
    {
        // If the size of items is less than 2, return True
        if (items.size() < 2)
        {
            return logic.vTrue();
        }

        // Loop through all items to see if they are equal to each other
        for (int i = 0; i < items.size() - 1; i++)
        {
            // Compare current and next object to see if they are equal
            EnigmaVariable firstItem = items.get(i);
            // Every neighbouring pair must be equal. equals() is tried first; when it fails, the
            // per-type rules below get a second chance.
            EnigmaVariable secondItem = items.get(i + 1);

            // Check object equality first
            boolean equal = firstItem.equals(secondItem);

            if (!equal)
            {
                if (firstItem.isNumber() && secondItem.isNumber())
                {
                    // Numbers are compared by value
                    BigDecimal firstNumber = firstItem.getNumber();
                    BigDecimal secondNumber = secondItem.getNumber();
                    // compareTo ignores scale, so 1 equals 1.00.
                    equal = firstNumber.compareTo(secondNumber) == 0;
                }
                else if (firstItem.isBoolean() && secondItem.isBoolean())
                {
                    equal = firstItem.getBoolean() == secondItem.getBoolean();
                }
                else if (firstItem.isNone() && secondItem.isNone())
                {
                    equal = true;
                }
                else if (firstItem.isString() && secondItem.isString() || firstItem.isCode() && secondItem.isCode())
                {
                    equal = firstItem.getString().equals(secondItem.getString());
                }
                else if (firstItem.isList() && secondItem.isList())
                {
                    // Compare lists
                    equal = listsEqual(firstItem.getList(), secondItem.getList());
                }
            }
            
            if (!equal)
            {
                // Returns False
                return logic.vFalse();
            }
        }

        // Returns a True
        return logic.vTrue();
    }
    
    /**
     * and(...) clones before calling bool, because bool overwrites the objects it is given; this
     * way the argument objects keep their own types. The toList after clone spreads a single list
     * argument into its elements, so and([x, y]) behaves like and(x, y).
     */
    public EnigmaVariable and(ArrayList<EnigmaVariable> items)
    {
        // Convert to list
        items = toList(bool(toList(clone(items))));
        
        // For only one object
        if (items.size() == 1)
        {
            // One argument gives its truth value as a boolean, and no arguments give False.
            return items.get(0);
        }
        else if (items.size() == 0)
        {
            return logic.vFalse();
        }
        
        // Loop through each object in items and compare each object with the other object
        for (int i = 0; i < items.size() - 1; i++)
        {
            // Get objects
            EnigmaVariable first = items.get(i);
            EnigmaVariable second = items.get(i + 1);
            boolean firstValue = first.getBoolean();
            boolean secondValue = second.getBoolean();
            
            // Check if both are True
            if (!firstValue || !secondValue)
            {
                // Returns False
                return logic.vFalse();
            }
        }
        
        // Returns True
        return logic.vTrue();
    }
    
    /**
     * Arguments are cloned before bool for the same reason as in and. The result is True as soon
     * as any value is truthy, and no arguments give False.
     */
    public EnigmaVariable or(ArrayList<EnigmaVariable> items)
    {
        // Convert to list
        items = toList(bool(toList(clone(items))));
        
        // If there is no parameters
        if (items.size() == 0)
        {
            return logic.vFalse();
        }
        
        // Compare all values in items for True
        for (EnigmaVariable item : items)
        {
            if (item.getBoolean())
            {
                return logic.vTrue();
            }
        }
        
        // Returns False
        return logic.vFalse();
    }
    
    /**
     * not doesn't clone, so the argument objects themselves become booleans. Unlike and and or, a
     * single list argument is not spread: bool takes the list's own truth, so not([]) is True and
     * not([0]) is False.
     */
    public EnigmaVariable not(ArrayList<EnigmaVariable> items)
    {
        // Take a list or single value
        items = toList(bool(items));

        // If list is empty
        if (items.size() == 0)
        {
            // No arguments give True.
            return logic.vTrue();
        }

        // Loop through each item and flip the boolean value
        for (EnigmaVariable item : items)
        {
            item.setValue(new Boolean(!item.getBoolean()));
        }

        return decide(items);
    }
    
    /**
     * act(condition, action, args...) needs at least a condition and an action. The condition must
     * be an actual boolean, not merely truthy. A False condition returns None without checking the
     * action.
     */
    public EnigmaVariable act(ArrayList<EnigmaVariable> items) throws Exception
    {
        if (items.size() < 2)
        {
            return logic.vNone();
        }
        
        EnigmaVariable firstArg = items.get(0);
        items.remove(0);
        
        if (!firstArg.isBoolean())
        {
            // Put error message
            logic.putError("act: Value " + firstArg.toRepresentationString() + " is not a boolean.");
            return logic.vNone();
        }
        
        if (!firstArg.getBoolean())
        {
            return logic.vNone();
        }
        
        // The action runs with the current variables and whatever arguments follow it.
        EnigmaVariable secondArg = items.get(0);
        items.remove(0);
        
        if (!secondArg.isExecutable())
        {
            // Put error message
            logic.putError("act: Value " + secondArg.toRepresentationString() + " is not executable.");
            return logic.vNone();
        }
        
        // Run action
        return logic.runMethod(secondArg, logic.currentVars, items);
    }
    
    /**
     * Arguments are joined with spaces and handed to Runtime.exec(String), which splits on
     * whitespace again. An argument that contains spaces therefore becomes several words. The
     * result is [stdout, stderr], each line ending in \n. The exit status is neither checked nor
     * returned.
     */
    public EnigmaVariable system(ArrayList<EnigmaVariable> items) throws Exception
    {
        // Get command
        String command = "";
        
        for (EnigmaVariable item : items)
        {
            command += " " + item;
        }
        
        // Remove first space
        if (items.size() > 0)
        {
            command = command.substring(1);
        }
        
        // Run command
        Process p = Runtime.getRuntime().exec(command);
        String outputLine = "";
        
        BufferedReader normalOutput = new BufferedReader(new InputStreamReader(p.getInputStream()));
        BufferedReader errorOutput = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        
        // Read the error output in its own thread, so that a full error pipe can't stop the command
        FutureTask<String> errorReader = new FutureTask<String>(() ->
        {
            String errorLine;
            String errorText = "";
            while ((errorLine = errorOutput.readLine()) != null)
            {
                errorText += errorLine + "\n";
            }
            return errorText;
        });
        new Thread(errorReader).start();
        
        // Store output
        String output = "";
        
        // Store error output
        String errorOutputText = "";
        
        // This blocks until the command closes its standard output.
        while ((outputLine = normalOutput.readLine()) != null)
        {
            output += outputLine + "\n";
        }
        
        // get waits until the error reader has finished, so both texts are complete before
        // returning.
        errorOutputText = errorReader.get();
        
        // Create array
        ArrayList<EnigmaVariable> list = new ArrayList<EnigmaVariable>();
        
        list.add(new EnigmaVariable(output, EnigmaVariableType.STRING));
        list.add(new EnigmaVariable(errorOutputText, EnigmaVariableType.STRING));
        
        // Returns results in a list
        return new EnigmaVariable(list, EnigmaVariableType.LIST);
    }
    
    /**
     * The first argument fixes the kind: string, number, list or code. String and code results
     * accept either text kind. Mismatched arguments are reported and skipped: add(1, 2, "x") gives
     * 3 and an error. The first argument object is returned with its new value, so its type wins:
     * code plus string stays code.
     */
    public EnigmaVariable add(ArrayList<EnigmaVariable> items)
    {
        if (items.size() == 0)
        {
            return logic.vNone();
        }
        
        // Get first object which is the result
        EnigmaVariable result = items.get(0);
        items.remove(0);
        
        // Check type
        int resultType;
        
        String resultString = null;
        BigDecimal resultNumber = null;
        ArrayList<EnigmaVariable> resultArray = null;
        
        if (result.isString())
        {
            resultType = 1;
            resultString = result.getString();
        }
        else if (result.isNumber())
        {
            resultType = 2;
            resultNumber = result.getNumber();
        }
        else if (result.isList())
        {
            resultType = 3;
            resultArray = result.getList();
        }
        else if (result.isCode())
        {
            resultType = 4;
            resultString = result.getString();
        }
        else
        {
            // Put error message
            logic.putError("add: Value " + result.toRepresentationString() + " cannot be added with other objects.");
            return logic.vNone();
        }
        
        // Add all other objects
        for (EnigmaVariable item : items)
        {
            if (resultType == 1 && (item.isString() || item.isCode()))
            {
                resultString += item;
            }
            else if (resultType == 2 && item.isNumber())
            {
                resultNumber = resultNumber.add(item.getNumber());
            }
            else if (resultType == 3 && item.isList())
            {
                resultArray.addAll(item.getList());
            }
            else if (resultType == 4 && (item.isString() || item.isCode()))
            {
                resultString += item;
            }
            else
            {
                // Put error message
                logic.putError("add: Value " + item.toRepresentationString() + " cannot be added with other objects.");
            }
        }
        
        // Set result
        if (resultType == 1 || resultType == 4)
        {
            result.setValue(resultString);
        }
        else if (resultType == 2)
        {
            result.setValue(resultNumber);
        }
        else if (resultType == 3)
        {
            result.setValue(resultArray);
        }
        
        return result;
    }
    
    /** Applies subtraction (1), multiplication (2) or division (otherwise) to all arguments in order.
     * 
     * @param items
     * @param operator
     */
    private EnigmaVariable simpleCalculate(ArrayList<EnigmaVariable> items, byte operator)
    {
        // This is a left fold over the arguments: subtract(10, 3, 2) is 5 and divide(12, 2, 3) is
        // 2. Non-number arguments after the first are reported and skipped.
        if (items.size() == 0)
        {
            return logic.vNone();
        }
        
        // Convert operator to string
        String operatorText;
        
        if (operator == 1)
        {
            operatorText = "subtract";
        }
        else if (operator == 2)
        {
            operatorText = "multiply";
        }
        else
        {
            operatorText = "divide";
        }

        BigDecimal number1 = null;
        BigDecimal number2 = null;
        
        // Compute - * /
        if (items.get(0).isNumber())
        {
            // if first number is valid
            EnigmaVariable result = items.get(0);
            number1 = result.getNumber();
            items.remove(0);
            
            // Loop through each object and calculate it
            for (EnigmaVariable item : items)
            {
                if (item.isNumber())
                {
                    number2 = item.getNumber();
                    if (operator == 1)
                    {
                        number1 = number1.subtract(number2);
                    }
                    else if (operator == 2)
                    {
                        number1 = number1.multiply(number2);
                    }
                    else if (number2.signum() == 0)
                    {
                        // Put error message
                        logic.putError(operatorText + ": Cannot divide by zero.");
                        // A zero divisor abandons the whole calculation, earlier steps included.
                        // signum treats 0.00 as zero too.
                        return logic.vNone();
                    }
                    else
                    {
                        try
                        {
                            // BigDecimal division is exact only: 1 / 4 gives 0.25. 1 / 3 has no
                            // finite decimal and throws, so it falls back to doubles, and the
                            // result is the exact value of the nearest double, a long decimal
                            // starting 0.33333333333333331.
                            number1 = number1.divide(number2);
                        }
                        catch (ArithmeticException e)
                        {
                            // No exact quotient: divide as doubles, as pow does
                            number1 = new BigDecimal(number1.doubleValue() / number2.doubleValue());
                        }
                    }
                }
                else
                {
                    // Put error message
                    logic.putError(operatorText + ": Value " + item.toRepresentationString() + " is not a number.");
                }
            }
            
            // The first argument object is reused as the result. With only one argument it is
            // returned with its value unchanged.
            result.setValue(number1);
            return result;
        }
        else
        {
            // Put error message
            logic.putError(operatorText + ": Value " + items.get(0).toRepresentationString() + " is not a number.");
        }
        
        return logic.vNone();
    }
    
    public EnigmaVariable subtract(ArrayList<EnigmaVariable> items)
    {
        return simpleCalculate(items, (byte)1);
    }
    
    public EnigmaVariable multiply(ArrayList<EnigmaVariable> items)
    {
        return simpleCalculate(items, (byte)2);
    }
    
    public EnigmaVariable divide(ArrayList<EnigmaVariable> items)
    {
        return simpleCalculate(items, (byte)3);
    }
    
    /** Is a helping method. It checks if the first two items of an array of EnigmaVariables are numbers and returns them. Otherwise None is returned.
     * 
     * @param items should be a list of parameters
     * @param nameOfMethod is used in error messages
     * @return an array of two numbers or [None]
     */
    private EnigmaVariable[] checkIfTwoNumbers(ArrayList<EnigmaVariable> items, String nameOfMethod)
    {
        // On any failure the array holds a single None; on success it holds two numbers. Callers
        // must test [0].isNone() before reading [1]. Only the first two items are checked, and any
        // extra items are ignored.
        EnigmaVariable[] returnArray = { logic.vNone() };
        
        if (items.size() == 0)
        {
            logic.putError(nameOfMethod + ": There is no number.");
            return returnArray;
        }
        
        // check first number
        EnigmaVariable firstObject = items.get(0);
        
        if (!firstObject.isNumber())
        {
            // Put error message
            logic.putError(nameOfMethod + ": Value " + firstObject.toRepresentationString() + " is not a number.");
            return returnArray;
        }
        
        // check second number
        if (items.size() > 1)
        {
            EnigmaVariable secondObject = items.get(1);
            if (!secondObject.isNumber())
            {
                logic.putError(nameOfMethod + ": Value " + secondObject.toRepresentationString() + " is not a number.");
                return returnArray;
            }
            else
            {
                // If two numbers are valid
                return new EnigmaVariable[]{ firstObject, secondObject };
            }
        }
        else
        {
            // If there is not a second item
            logic.putError(nameOfMethod + ": There is no number.");
            return returnArray;
        }
    }
    
    /** Returns the remainder of the quotient of the two arguments.
     * 
     * @param items
     * @return
     */
    public EnigmaVariable mod(ArrayList<EnigmaVariable> items)
    {
        // Check for two numbers
        EnigmaVariable[] bothNumbers = checkIfTwoNumbers(items, "mod");
        
        if (bothNumbers[0].isNone())
        {
            return logic.vNone();
        }
        else if (bothNumbers[1].getNumber().signum() == 0)
        {
            // Put error message
            logic.putError("mod: Cannot divide by zero.");
            return logic.vNone();
        }
        else
        {
            // remainder takes the sign of the dividend: mod(-7, 3) is -1 and mod(7, -3) is 1.
            return new EnigmaVariable(bothNumbers[0].getNumber().remainder(bothNumbers[1].getNumber()), EnigmaVariableType.NUMBER);
        }
    }
    
    /** Returns the product of the first argument raised to the power of the second argument.
     * 
     * @param items
     * @return
     */
    public EnigmaVariable pow(ArrayList<EnigmaVariable> items)
    {
        // Check for two numbers
        EnigmaVariable[] bothNumbers = checkIfTwoNumbers(items, "pow");
        
        if (bothNumbers[0].isNone())
        {
            return logic.vNone();
        }
        else
        {
            BigDecimal value = null;
            try
            {
                // intValueExact throws for a fractional exponent or one outside int range, and
                // BigDecimal.pow throws for a negative one. So pow(2, 10) is exactly 1024, while
                // pow(2, -1) and pow(2, 0.5) go through Math.pow.
                value = bothNumbers[0].getNumber().pow(bothNumbers[1].getNumber().intValueExact());
            }
            catch (ArithmeticException e)
            {
                double result = Math.pow(bothNumbers[0].getNumber().doubleValue(), bothNumbers[1].getNumber().doubleValue());
                // A NaN or infinite double cannot become a BigDecimal; pow(-8, 0.5), for example,
                // is NaN. Such results are reported instead of converted.
                if (!Double.isFinite(result))
                {
                    // Put error message
                    logic.putError("pow: The result is not a finite number.");
                    return logic.vNone();
                }
                value = new BigDecimal(result);
            }
            
            return new EnigmaVariable(value, EnigmaVariableType.NUMBER);
        }
    }
    
    /** Returns the logarithm of first argument with respect to the second argument's base. The natural base, e, is used if only one argument is provided.
     * 
     * @param items
     * @return
     */
    public EnigmaVariable log(ArrayList<EnigmaVariable> items)
    {
        // Check for two or one number
        if (items.size() == 1)
        {
            // With one argument, base e is appended to the caller's list before the check.
            items.add(new EnigmaVariable(EnigmaLogic.E));
        }
        
        EnigmaVariable[] bothNumbers = checkIfTwoNumbers(items, "log");
        
        if (bothNumbers[0].isNone())
        {
            return logic.vNone();
        }
        else
        {
            // log(x)/log(base)
            double result = Math.log(bothNumbers[0].getNumber().doubleValue())/Math.log(bothNumbers[1].getNumber().doubleValue());
            // log(8, 2) is about 3. Zero, negative values and base 1 give infinity or NaN, which
            // BigDecimal cannot hold, so they are reported.
            if (!Double.isFinite(result))
            {
                // Put error message
                logic.putError("log: The result is not a finite number.");
                return logic.vNone();
            }
            BigDecimal value = new BigDecimal(result);
            
            return new EnigmaVariable(value, EnigmaVariableType.NUMBER);
        }
    }
    
    /** Returns a random number from 0 to 1.
     * 
     * @param items is ignored
     * @return
     */
    public EnigmaVariable random(ArrayList<EnigmaVariable> items)
    {
        // Math.random lies in [0, 1). The BigDecimal holds the double's exact binary value, so it
        // has many digits. Arguments are ignored.
        BigDecimal value = new BigDecimal(Math.random());
        return new EnigmaVariable(value, EnigmaVariableType.NUMBER);
    }
    
    /** Returns the magnitude of a number.
     * 
     * @param items
     * @return
     */
    public EnigmaVariable abs(ArrayList<EnigmaVariable> items)
    {
        for (EnigmaVariable item : items)
        {
            try
            {
                // Items whose getNumber fails are left as they are, with no error message.
                item.setValue(item.getNumber().abs());
            }
            catch (Exception e) {}
        }
        
        return decide(items);
    }
    
    /** Rounds a number to the given number of decimal places using the given rounding mode.
     * 
     * @param items
     * @param roundingMode is the rounding mode to use
     * @return
     */
    private EnigmaVariable round(ArrayList<EnigmaVariable> items, RoundingMode roundingMode)
    {
        // Check for two or one number
        if (items.size() == 1)
        {
            // With one argument the number is rounded to 0 places, and that zero is appended to
            // the caller's list.
            items.add(new EnigmaVariable(BigDecimal.ZERO, EnigmaVariableType.NUMBER));
        }
        
        EnigmaVariable[] bothNumbers = checkIfTwoNumbers(items, "round");
        
        if (bothNumbers[0].isNone())
        {
            return logic.vNone();
        }
        else
        {
            BigDecimal value = bothNumbers[0].getNumber();
            
            // The number of places goes through intValue, so 1.9 places means 1. Negative places
            // round left of the decimal point. stripTrailingZeros drops the zeros setScale leaves:
            // round(2.50, 1) gives 2.5, and round(1250, -2) gives 1.3E+3.
            return new EnigmaVariable(value.setScale(bothNumbers[1].getNumber().intValue(), roundingMode).stripTrailingZeros(), EnigmaVariableType.NUMBER);
        }
    }
    
    /** Rounds a number to the given number of decimal places.
     * 
     * @param items
     * @return
     */
    public EnigmaVariable round(ArrayList<EnigmaVariable> items)
    {
        // HALF_UP sends halves away from zero: round(2.5) is 3 and round(-2.5) is -3.
        return round(items, RoundingMode.HALF_UP);
    }
    
    /** Rounds down a decimal number.
     * 
     * @param items
     * @return
     */
    public EnigmaVariable floor(ArrayList<EnigmaVariable> items)
    {
        // FLOOR goes toward negative infinity: floor(-2.5) is -3 and floor(2.789, 1) is 2.7.
        return round(items, RoundingMode.FLOOR);
    }
    
    /** Rounds up a decimal number.
     * 
     * @param items
     * @return
     */
    public EnigmaVariable ceil(ArrayList<EnigmaVariable> items)
    {
        // CEILING goes toward positive infinity: ceil(-2.5) is -2.
        return round(items, RoundingMode.CEILING);
    }
    
    private EnigmaVariable trigonometric(ArrayList<EnigmaVariable> angles, String functionName) throws Exception
    {
        // Create method
        Class<?>[] doubleParameter = new Class[] { Double.TYPE };
        // functionName must name a public static Math method taking one double; otherwise
        // getMethod throws NoSuchMethodException.
        Method method = Math.class.getMethod(functionName, doubleParameter);
        
        // Run method for all parameters
        for (EnigmaVariable angle : angles)
        {
            // A bad argument stops the loop, so earlier arguments have already been overwritten
            // when None comes back.
            if (!angle.isNumber())
            {
                // Put error message
                logic.putError(functionName + ": Value " + angle.toRepresentationString() + " is not a number.");
                return logic.vNone();
            }
            Object[] givenParameters = { angle.getNumber().doubleValue() };
            double result = ((Double)method.invoke(null, givenParameters)).doubleValue();
            // asin(2) gives NaN and cosh(1000) gives infinity; neither can become a BigDecimal.
            if (!Double.isFinite(result))
            {
                // Put error message
                logic.putError(functionName + ": The result is not a finite number.");
                return logic.vNone();
            }
            // Only the value changes; the argument keeps its NUMBER type.
            angle.setValue(new BigDecimal(result));
        }
        return decide(angles);
    }
    
    /** Gets the right sine of the angle in radian.
     * The angle's units should be radians.
     * 
     * @param angles
     * @return
     */
    public EnigmaVariable sin(ArrayList<EnigmaVariable> angles) throws Exception
    {
        return trigonometric(angles, "sin");
    }
    
    /** Gets the right cosine of the angle in radian.
     * The angle's units should be radians.
     * 
     * @param angles
     * @return
     */
    public EnigmaVariable cos(ArrayList<EnigmaVariable> angles) throws Exception
    {
        return trigonometric(angles, "cos");
    }
    
    /** Gets the right tangent of the angle in radian.
     * The angle's units should be radians.
     * 
     * @param angles
     * @return
     */
    public EnigmaVariable tan(ArrayList<EnigmaVariable> angles) throws Exception
    {
        return trigonometric(angles, "tan");
    }
    
    /** Gets the arcsine of a value as an angle in radians.
     * 
     * @param angles
     * @return
     */
    public EnigmaVariable asin(ArrayList<EnigmaVariable> angles) throws Exception
    {
        return trigonometric(angles, "asin");
    }
    
    /** Gets the arccosine of a value as an angle in radians.
     * 
     * @param angles
     * @return
     */
    public EnigmaVariable acos(ArrayList<EnigmaVariable> angles) throws Exception
    {
        return trigonometric(angles, "acos");
    }
    
    /** Gets the arctangent of a value as an angle in radians.
     * 
     * @param angles
     * @return
     */
    public EnigmaVariable atan(ArrayList<EnigmaVariable> angles) throws Exception
    {
        return trigonometric(angles, "atan");
    }
    
    /** Gets the right hyperbolic sine of a value.
     * 
     * @param hyperbolicValues
     * @return
     */
    public EnigmaVariable sinh(ArrayList<EnigmaVariable> hyperbolicValues) throws Exception
    {
        return trigonometric(hyperbolicValues, "sinh");
    }
    
    /** Gets the right hyperbolic cosine of a value.
     * 
     * @param hyperbolicValues
     * @return
     */
    public EnigmaVariable cosh(ArrayList<EnigmaVariable> hyperbolicValues) throws Exception
    {
        return trigonometric(hyperbolicValues, "cosh");
    }
    
    /** Gets the right hyperbolic tangent of a value.
     * 
     * @param hyperbolicValues
     * @return
     */
    public EnigmaVariable tanh(ArrayList<EnigmaVariable> hyperbolicValues) throws Exception
    {
        return trigonometric(hyperbolicValues, "tanh");
    }
}
