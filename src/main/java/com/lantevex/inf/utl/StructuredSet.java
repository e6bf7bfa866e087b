package com.lantevex.inf.utl;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * StructuredSet is capable of representing arbitrary structured content in a simple way. It 
 * holds a set of name/value pairs, where the value can be a scalar (String, Integer, etc), another 
 * StructuredSet, an array thereof (repeating elements) or a byte array (for binary data - this is
 * always a scalar).
 *
 */
public class StructuredSet implements Serializable {
    private static final String perforceId = "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/utl/StructuredSet.java#2 $";

    /**
     * The map is insertion-ordered, so keySet, toString and merge see items in the order they were
     * first added. A value is a scalar, a nested StructuredSet, a RepeatingItem or a byte[].
     */
    private LinkedHashMap<String,Object> items;

    /*
    *  Constructor. 
    */
    public StructuredSet() {
        items = new LinkedHashMap<String, Object>();
    }

    // Parses a dotted path name such as "name1.name2[0].name3" into its
    // intermediate parts and its base name (the last part).
    class PathName {
       Vector<PathItem> pathItems = new Vector<PathItem>();
       /**
        * currIdx is the cursor over pathItems that findPathName advances with down(). baseName
        * holds the last part and stays null when the name has no parts, e.g. "" or ".".
        */
       int currIdx = 0; PathItem baseName = null;

       // A single part of a path name (can optionally be repeating)
       class PathItem {
          String name = "";
          int idx = -1;

          // Creates an "invalid" index (no index)
          PathItem(String n) {this(n, -1);}
          PathItem(String n, int i) {name = n; idx = i;}
       }

       // Constructs a PathName from a string
       PathName(String pn)
       {
          // Consecutive dots give no empty part, so "a..b" is treated as "a.b". Example:
          // "name1.name2[0].name3" gives pathItems name1 (-1) and name2 (0), and baseName name3
          // (-1).
          StringTokenizer stizer = new StringTokenizer(pn, ".");
          // Loop through all tokens
          while (stizer.hasMoreTokens())
          {
             String nextName = stizer.nextToken();
             String name = nextName;
             int indx = -1;

             // Check for repeating element
             int oPos = nextName.lastIndexOf("[");
             if (oPos >= 0)
             {
                int cPos = nextName.lastIndexOf("]");
                if (cPos > oPos)
                {
                   indx = Integer.parseInt(nextName.substring(oPos+1, cPos));
                   name = nextName.substring(0, oPos);
                }
             }

             // Add PathItem if name is not the last one (ie; the base name)
             if (stizer.hasMoreTokens()) pathItems.addElement(new PathItem(name, indx));
             else baseName = new PathItem(name, indx);
          }
       }

       /**
        * Past the last intermediate part these return null and -1, which ends the walk in
        * findPathName.
        */
       final String currentName()  { String cur = null; if (currIdx < pathItems.size()) cur = pathItems.elementAt(currIdx).name; return cur;}
       final int currentIdx() { int cur = -1; if (currIdx < pathItems.size()) cur = pathItems.elementAt(currIdx).idx; return cur;}
       final void down() {currIdx++;}
       final String baseName() {return baseName.name;}
       final int baseIdx() {return baseName.idx;}       
    }

    /**
     * Marks a value as repeating, and callers test for exactly this class. Every instance is
     * created holding one element, so elementAt(0) is always present.
     */
    class RepeatingItem extends Vector<Object> {}

    /**
     * Adds a String value for a given name. If the name already exists then the value is ignored, 
     * the item is not added/changed.
     * <p>
     * Example: name="name1.name2[0].name3" <br>
     * &nbsp&nbsp&nbsp - create name1 if it does not exist. <br>
     * &nbsp&nbsp&nbsp - create the repeating StructuredSets name2[] in name1 up to index 0 if they do not exist. <br>
     * &nbsp&nbsp&nbsp - add name3 to name2[0]; if name3 exists then ignore the action. <br>
     * <p>
     * An index on the last part of the name is ignored.
     * 
     *  @param name            Names of the item to add the value to.
     *  @param value           The value of the item to add.
     *
     *  @return                False if the value was not added (item already exists), true otherwise.
     */
    public boolean add(String name,
                       String value) {
        return add(name, (Object)value);
    }

    /**
     * Adds an Integer value for a given name. If the name already exists then the value is ignored, 
     * the item is not added/changed.
     *  @param name            Names of the item to add the value to.
     *  @param value           The value of the item to add.
     *
     *  @return                False if the value was not added, true otherwise.
     */
    public boolean add(String name,
                       Integer value) {
        return add(name, (Object)value);
    }

    /**
     * Adds a Double value for a given name. If the name already exists then the value is ignored, the item is not added/changed.
     * @param name                The name of the item to add the value to.
     * @param value               The value of the item to add.
     *
     * @return                   False if the value was not added.
     */
    public boolean add(String name,
                       Double value) {
        return add(name, (Object)value);
    }

    /**
     * Adds a Byte value for a given name. If the name already exists then the value is ignored, the item is not added/changed.
     * @param name                The name of the item to add the value to.
     * @param value               The value of the item to add.
     *
     * @return                   False if the value was not added.
     */
    public boolean add(String name,
                       Byte value) {
        return add(name, (Object)value);
    }

    /**
     * Adds a StructuredSet value for a given name. If the name already exists then the value is ignored, the item is not added/changed.
     * @param name                The name of the item to add the value to.
     * @param value               The value of the item to add.
     *
     * @return                   False if the value was not added.
     */
    public boolean add(String name,
                       StructuredSet value) {
        return add(name, (Object)value);
    }

    /**
     * Adds a byte array for a given name. If the name already exists then the value is ignored, the item is not added/changed.
     * @param name                The name of the item to add the value to.
     * @param value               The value of the item to add.
     *
     * @return                   False if the value was not added.
     */
    public boolean add(String name,
                       byte[] value) {
        return add(name,(Object)value);
    }

    /**
     * Adds a <code>StructuredSet</code> object to an existing or new repeating item named <code>name</code>.
     * <p>
     * The value is only added if no item named <code>name</code> exists yet, or if the existing item
     * is repeating and its elements are of the same type as the value to be added.
     * 
     * @param name                The name of the item to add the value to.
     * @param value               The value of the item to add.
     *
     * @return                   False if the value was not added.
     */
    public boolean addRepeating(String name, StructuredSet value)
    {
        return addRepeating(name, (Object)value);
    }

    /**
     * Adds a String to an existing or new repeating item named <code>name</code>.
     *
     * @param name           The name of the item to add the value to.
     * @param value          The value of the item to add.
     *
     * @return               False if the value was not added.
     */
    public boolean addRepeating(String name, String value)
    {
        return addRepeating(name, (Object)value);
    }

    /**
     * 
     * Adds an Integer to an existing or new repeating item named <code>name</code>.
     * <p>
     * The value is only added if no item named <code>name</code> exists yet, or if the existing item
     * is repeating and its elements are of the same type as the value to be added.
     *
     * @param name           The name of the item to add the value to.
     * @param value          The value of the item to add.
     *
     * @return               False if the value was not added.
     */
    public boolean addRepeating(String name,
                                Integer value)
    {
        return addRepeating(name, (Object)value);
    }

    /*
    * Adds or replaces a String value; the name is not parsed as a path.
    */
    public void addUnsafe(String name, String value) {
        addUnsafe(name, (Object)value);
    }

    /*
    * Adds or replaces an Integer value; the name is not parsed as a path.
    */
    public void addUnsafe(String name, Integer value) {
        addUnsafe(name, (Object)value);
    }
    /*
    * Adds or replaces a Double value; the name is not parsed as a path.
    */
    public void addUnsafe(String name, Double value) {
        addUnsafe(name, (Object)value);
    }
    /*
    * Adds or replaces a Byte value; the name is not parsed as a path.
    */
    public void addUnsafe(String name, Byte value) {
        addUnsafe(name, (Object)value);
    }
    /**
     * Adds a StructuredSet value for a given name to the StructuredSet. If the name already exists then 
     * the existing value is replaced.
     * <p>
     * This method is to be used with caution: the addUnsafe method does not check if items exist already, so
     * the data in the StructuredSet may be corrupted and the behaviour of the StructuredSet may become 
     * undefined.
     * @param name               The name of the item to add the value to.
     * @param value              The value of the item to add.
     */
    public void addUnsafe(String name,
                          StructuredSet value) {
        addUnsafe(name, (Object)value);
    }

    /*
    * Adds or replaces a byte array; the name is not parsed as a path.
    */
    public void addUnsafe(String name, byte[] value) {
        addUnsafe(name, (Object)value);
    }

    /**
     * Adds a StructuredSet value for a given name to the StructuredSet. If the name 
     * already exists then the value is added as a new element in the repeating set.
     * <p>
     * This method is to be used with caution: the name is used directly and is not parsed as a path.
     * @param name               The name of the item to add the value to.
     * @param value              The value of the item to add.
     *
     * @return                   False if the value was not added.
     */
    public boolean addRepeatingUnsafe(String name,
                                      StructuredSet value) {
        return addRepeatingUnsafe(name, (Object)value);
    }

    /**
     * Adds a String value for a given name to the StructuredSet. If the name 
     * already exists then the value is added as a new element in the repeating set.
     * <p>
     * This method is to be used with caution: the name is used directly and is not parsed as a path.
     * @param name               The name of the item to add the value to.
     * @param value              The value of the item to add.
     *
     * @return                   False if the value was not added.
     */
    public boolean addRepeatingUnsafe(String name, String value) {
        return addRepeatingUnsafe(name, (Object)value);
    }
    
    /**
     * Adds an Integer value for a given name to the StructuredSet. If the name 
     * already exists then the value is added as a new element in the repeating set.
     * <p>
     * This method is to be used with caution: the name is used directly and is not parsed as a path.
     * @param name               The name of the item to add the value to.
     * @param value              The value of the item to add.
     *
     * @return                   False if the value was not added.
     */
    public boolean addRepeatingUnsafe(String name, Integer value) {
        return addRepeatingUnsafe(name, (Object)value);
    }
    
    /**
     * Merges the supplied StructuredSet into this StructuredSet
     * @param ss       The StructuredSet to merge into this StructuredSet.
     */
    public void merge(StructuredSet ss) {
       // The source is copied under its own lock and then walked with the target lock per key, so
       // no thread holds both locks. Removing before putting moves an existing key to the end of
       // the insertion order, where a plain put would keep its old position. Items of the same
       // name are replaced, and values are shared with ss, not copied.
       LinkedHashMap<String,Object> source;
       synchronized(ss.items) {
          source = new LinkedHashMap<String,Object>(ss.items);
       }
       Iterator<String> keyReference = source.keySet().iterator();
       while (keyReference.hasNext()) {
          String key = keyReference.next();
          synchronized(items) {
             items.remove(key);
             items.put(key, source.get(key));
          }
       }
    }

    /**
     * Removes a previously added item.
     * @param name                The item including full name to remove.
     * <p>
     * Examples of name:<br>
     * name1<br>
     * name1.name2<br>
     * name1[0].name2[0]<br>
     *
     * @return boolean
     */
    public boolean remove(String name) {
       boolean success = false;
       // Only the name of the last part is used, so "a.b[2]" removes the whole item b, not one
       // element. The result is false when an intermediate part is missing or is not a
       // StructuredSet.
       PathName pthn = new PathName(name);
       StructuredSet ss = findPathName(pthn, false);
       if (ss != null) {
          synchronized(ss.items) {
            // remove returns null if unsuccessful
             success = ss.items.remove(pthn.baseName()) != null;
          }         
       }
       return success;
    }
    
    /**
     * Queries a value by name. The item must have been created with a public add method. The following object types can be returned:<br>
     * String<br>
     * Integer<br>
     * Double<br>
     * Byte<br>
     * StructuredSet<br>
     * String[]<br>
     * Integer[]<br>
     * StructuredSet[]<br> 
     * byte[]<br>
     * @param name                 The name of the item to query.
     *
     * @return                     An Object: String, Integer, Double, Byte, StructuredSet, String[], Integer[], StructuredSet[] or byte[].
     */
    public Object get(String name) {
       Object item = null;
       // The name is first tried as a literal key, so a key holding dots or brackets (possible
       // through addUnsafe) is found directly. Only when that lookup fails is the name parsed as a
       // path.
       Object oneItem = items.get(name);
       if (oneItem != null) {
          item = oneItem;
          if (oneItem.getClass() == RepeatingItem.class) {
             RepeatingItem rItems = (RepeatingItem) oneItem;
             // A repeating item is returned as a new array typed by its first element; all
             // elements share that class because addRepeating checks it. The array is a copy, but
             // the StructuredSet elements in it are still shared.
             if (rItems.elementAt(0).getClass() == StructuredSet.class) {
                item = new StructuredSet[rItems.size()];
                rItems.toArray((StructuredSet[]) item);
             }
             else if (rItems.elementAt(0).getClass() == String.class) {
                item = new String[rItems.size()];
                rItems.toArray((String[]) item);
             }
             else if (rItems.elementAt(0).getClass() == Integer.class) {
                item = new Integer[rItems.size()];
                rItems.toArray((Integer[]) item);
             }
          }
       }
       else {
          PathName pathN = new PathName(name);
          StructuredSet ss = findPathName(pathN, false);
          String baseName = pathN.baseName();
          if (ss != null) {
            // Get the element
            synchronized (ss.items) {
               item = ss.items.get(baseName);
            }
          }
       } 
       return item;
    }

    /**
     * Internal repeating StructuredSets can only be retrieved with this method.
     * The method will not retrieve "real" StructuredSets (scalars or arrays - see also 
     * the <code>get</code> methods).
     * <p>
     * If a repeating set of StructuredSets is retrieved then each object in the Enumeration can be retrieved. For example:<p>
     * for (Enumeration r = st.getRepeating("Config"); r.hasMoreElements(); ) { StructuredSet ss = (StructuredSet) r.nextElement();<br> ss.get("Type");<br> ss.get("Version");<br> ss.get("MaxTries");}<br>
     * 
     * @param name                 The name of the set of items to query.
     *
     * @return           An Enumeration object - can be "null" if there is no associated repeating item
     */
    public Enumeration getRepeating(String name)
    {
       Enumeration enumer = null;
       Object oneItem = items.get(name);
       if (oneItem != null)
       {
          if (oneItem.getClass() == RepeatingItem.class)
          {
             // The enumeration runs over the stored Vector itself, not a copy. A scalar or nested
             // StructuredSet under the name gives null, as does a missing name.
             enumer = ((RepeatingItem)oneItem).elements();
          }
       }
       else
       {
          PathName pathN = new PathName(name);
          StructuredSet ss = findPathName(pathN, false);
          String baseName = pathN.baseName();

          if (ss != null)
          {
            // Get the element
            synchronized (ss.items)
            {
               oneItem = ss.items.get(baseName);
               if (oneItem != null && oneItem.getClass() == RepeatingItem.class)
                  enumer = ((RepeatingItem)oneItem).elements();
            }
          }
       }
       return enumer;
    }


    /**
     * Retrieves a Set of the names of items in the StructuredSet.
     *
     * @return A Set of Strings.
     */
    public Set<String> keySet() {
        // This is the map's own key view, not a copy, and access to it is not synchronized on
        // items.
        return items.keySet();
    }

    /**
     * Creates a shallow copy of the StructuredSet.
     *
     * @return The copy of the StructuredSet.
     */
    public StructuredSet copy() {
       StructuredSet ss = new StructuredSet();
       // The copy is shallow: nested StructuredSets, RepeatingItems and byte arrays are shared, so
       // adding to a repeating item in the copy also changes this set.
       Iterator<String> keyReference = keySet().iterator();

       while (keyReference.hasNext())
       {
          String key = keyReference.next();
          ss.items.put(key, items.get(key));
       }
       return ss;
    }

    /**
     * Converts the data in the StructuredSet into a readable string. All elements are printed; internal StructuredSets will be expanded by enumeration. Repating elements are assigned an index, starting from 0.
     *
     * @return The string version of the StructuredSet.
     */
     public String toString() {
        return toStringWithIndent("");
     }

     // This method will synchronize the set to ensure that the same name is not added twice
     private final boolean add(String n, Object v)
     {
        boolean success = false;
        StructuredSet addPlace = null;
        PathName pthn = null;
        String baseName = null;
        // Names without '.' or '[' skip path parsing and go straight into this set. An index on
        // the last part is dropped, so "a[3]" adds the scalar a.
        if (n.lastIndexOf('.') == -1 && n.lastIndexOf('[') == -1) {
           baseName = n;
           addPlace = this;
        }
        else {
           pthn = new PathName(n); 
           addPlace = findPathName(pthn, true); 
           baseName = pthn.baseName();
        }
         
        // addPlace is null when an intermediate part exists but is a scalar, or names a repeating
        // item without an index; the add then fails.
        if (addPlace != null)
        {
           synchronized (addPlace.items)
           {
              // Check if an item matching name exists already
              if (addPlace.items.containsKey(baseName) == false)
              {
                 // Existing names are never overwritten here; addUnsafe is the way to replace a
                 // value.
                 addPlace.items.put(baseName, v);
                 success = true;
              }
           }
        }
        return success;
     }     

     // Adds or replaces the item directly, without parsing the name as a path
     private final void addUnsafe(String n, Object v)
     {
       synchronized (items)
       {
          // There is no type check, so this can replace a repeating item or nested set with a
          // scalar. A put on an existing key keeps its position in the order.
          items.put(n, v);
       }
     }
     
     // This method will assume that n is not a path and rather a name directly
     private final boolean addRepeatingUnsafe(String n, Object v)
     {
        boolean success = false;

        synchronized (items)
        {
          // Check if an item matching name exists already
           Object item = items.get(n);
           if (item == null)
              {
                 RepeatingItem rItem = new RepeatingItem();
                 rItem.addElement(v);
                 items.put(n, rItem);
                 success = true;
              }
              else
              {
                 if (item.getClass() == RepeatingItem.class)
                 {
                    RepeatingItem rItem = (RepeatingItem)item;
                    // Only values of exactly the first element's class are accepted; a scalar
                    // already stored under the name also makes this fail.
                    if (rItem.elementAt(0).getClass() == v.getClass())
                    {
                       success = true;
                       rItem.addElement(v);
                    }
                 }
              }
        }
        return success;
     }
     
     // This method will synchronize the set to ensure that the same name is not added twice
     private final boolean addRepeating(String n, Object v)
     {
        boolean success = false;
        PathName pthn = new PathName(n); 
        String baseName = pthn.baseName();

        // Locks are taken on the outer set first, then on the target set. When the path has no
        // intermediate parts, addPlace is this and the monitor is simply re-entered.
        synchronized (items)
        {
           StructuredSet addPlace = findPathName(pthn, true); 
           if (addPlace != null)
           {
              synchronized (addPlace.items)
              {
                   // Check if an item matching name exists already
                   if (addPlace.items.containsKey(baseName) == false)
                   {
                      success = true;
                      RepeatingItem rItem = new RepeatingItem();
                      rItem.addElement(v);
                      addPlace.items.put(baseName, rItem);
                   }
                   else
                   {
                      Object item = addPlace.items.get(baseName);
                      if (item.getClass() == RepeatingItem.class)
                      {
                         RepeatingItem rItem = (RepeatingItem)item;
                         if (rItem.elementAt(0).getClass() == v.getClass())
                         {
                            success = true;
                            rItem.addElement(v);
                         }
                      }
                   }
              }
           }
        }
        return success;
     }

     // Given a path,this method finds the "Structured Set" (possibly an array) part of the statement.
     private StructuredSet findPathName(PathName n, boolean add)
     {
        // With no intermediate parts the loop never runs and the base name lives in this set.
        // Otherwise the result is the set named by the last intermediate part, or null if the walk
        // fails.
        boolean offTheMap = true; StructuredSet ss = this;
        while (n.currentName() != null && ss != null)
        {
           StructuredSet nextOne = null;
           offTheMap = false;
           Object oneItem = ss.items.get(n.currentName());

           if (oneItem != null)
           {
              // An indexed part only continues through a repeating item; a nested set or scalar
              // under that name leaves nextOne null.
              if (n.currentIdx() != -1) // Repeating path
              {
                 if (oneItem.getClass() == RepeatingItem.class)
                 {
                    RepeatingItem rItem = (RepeatingItem) oneItem;
                    Enumeration enumer = rItem.elements();
                    // Counts the leading StructuredSet elements up to the index; a scalar before
                    // or at the index stops the walk and leaves nextOne null.
                    boolean bailOut = true; int i = 0;

                    // Make sure we're not on the wrong side of a scalar
                    while (i < n.currentIdx() && bailOut && enumer.hasMoreElements())
                    {
                      if (enumer.nextElement().getClass() == StructuredSet.class)
                          i++;
                       else
                          bailOut = false;
                    }

                    // Hasn't bailed out, so non-scalars exist before
                    if (bailOut)
                    {
                       if (enumer.hasMoreElements())
                       {
                          Object element = enumer.nextElement();
                          if (element.getClass() == StructuredSet.class)
                             nextOne = (StructuredSet)element;
                       }
                       else
                       {
                          // Here there are too few elements and i equals the current size. j runs
                          // from i-1 to index-1, adding index-i+1 sets so that the last one sits
                          // at the index. Example: 2 elements and index 4 add 3 sets (indexes 2,
                          // 3, 4), and nextOne is index 4.
                          if (add)
                             for (int j = i-1; j < n.currentIdx(); j++)
                             {
                                nextOne = new StructuredSet();
                                ss.addRepeating(n.currentName(), (Object)nextOne);
                             }
                       }
                    }
                 }
              }
              else
              {
                 // Without an index only a nested StructuredSet continues the walk; a repeating
                 // item or scalar yields null.
                 if (oneItem.getClass() == StructuredSet.class)
                    nextOne = (StructuredSet) oneItem;
              }
           }
           else if (add)
           {
              if (n.currentIdx() == -1)
              {
                 nextOne = new StructuredSet();
                 ss.add(n.currentName(), (Object)nextOne);
              }
              else // create all repeating elements up to the index
              {
                 // For a missing item, "a[2]" creates a[0], a[1] and a[2], and nextOne ends at
                 // a[2].
                 for (int j = 0; j < n.currentIdx()+1; j++)
                 {
                    nextOne = new StructuredSet();
                    ss.addRepeating(n.currentName(), (Object)nextOne);
                 }
              }
           }
           // With add false, a missing part leaves nextOne null and the walk stops with null.
           n.down();
           ss = nextOne;
        }

        if (offTheMap) ss = this;
        return ss;
     }   
   
    /*
     * To support (public method) toString.
     * Parameter indent added to support recursion.
     */
    private String toStringWithIndent(String indent){
       String theString = "";

       synchronized(items){
         // Nested sets carry the full dotted prefix in indent, so each line shows the whole path
         // and gains two leading spaces per level, e.g. "    a.b.count.i32 = 5".
         for (Iterator<String> i = items.keySet().iterator(); i.hasNext();)
         {
            String name = i.next();
            Object oneItem = items.get(name);
            if (oneItem.getClass() == RepeatingItem.class)
            {
               RepeatingItem rItem = (RepeatingItem)oneItem;
               Enumeration enumer = rItem.elements();
               boolean gotVals = false;
               // Scalar repeating values go on one line as name[].s = "x", "y". StructuredSet
               // elements are expanded with their index, e.g. name[0].
               for (int j = 0; enumer.hasMoreElements(); j++)
               {
                  Object value = enumer.nextElement();
                  if (value.getClass() == StructuredSet.class)
                  {
                     StructuredSet ss = (StructuredSet) value;
                     theString += ss.toStringWithIndent("  " + indent + name + "["+j+"].");                  }
                  else
                  {
                     gotVals = true;
                     if (j == 0) // Name, type and first value
                        theString += indent + name + "[]." + typeName(value.getClass()) + " = " + formatValue(value);
                     else // Second value in Vector
                     {
                        theString += ", " + formatValue(value);
                     }
                  }
               }
               if (gotVals) theString += "\n";
            }
            else if (oneItem.getClass() == StructuredSet.class)
            {
               StructuredSet ss = (StructuredSet)oneItem;
               theString += ss.toStringWithIndent("  " + indent + name + ".");
            }
            else if (oneItem.getClass().isArray() && oneItem.getClass().getComponentType() == Byte.TYPE)
            {
               theString += indent + name + "[]" + ".b" + " = \n" + formatByteArray((byte[])oneItem);
            }
            else
            {
               theString += indent + name + "." + typeName(oneItem.getClass()) + " = " + formatValue(oneItem) + "\n";
            }
         }
       }

       // Only a nested set (non-empty indent) prints a placeholder when empty; an empty top-level
       // set gives an empty string.
       if (theString == "" && indent != "") theString = indent + "(empty StructuredSet)" + "\n";
       return theString;
    }

    // Return class type name in StructuredSet dialect
    // (Byte, String, Integer and Double get short names, other classes keep their class name)
    private String typeName(Class c) {
       String name = c.getName();
       // Example: Integer 5 under count prints as "count.i32 = 5". Classes not listed keep their
       // full class name.
       if (c == (new Byte("1")).getClass())
          name = "b";
       else if (c == (new String()).getClass())
          name = "s";
       else if (c == (new Integer(1)).getClass())
          name = "i32";
       else if (c == (new Double(1.0)).getClass())
          name = "f64";
       return name;
    }

    // Format the value to print
    private String formatValue(Object oneItem) {
       String value = "";
       // Example: Byte 65 prints as "65 (0x41, 'A')".
       if (oneItem.getClass() == String.class)  
          value = "\"" + (String)oneItem + "\"";
       else if (oneItem.getClass() == Byte.class)
          value = oneItem + " (0x" + Integer.toHexString(((Byte)oneItem).intValue()) + ", '" + (char)((Byte)oneItem).byteValue() + "')";
       else
          value = oneItem.toString();
       return value;
    }

    // Format a byte array to print 16 values per line
    private String formatByteArray(byte[] arr) {
       final int perLine = 16;
       // The capacity estimate is 74 chars per 16-byte line; e.g. 20 bytes reserve 2 lines, 148
       // chars.
       StringBuffer returnVal = new StringBuffer((arr.length / perLine + 1) * (perLine*4 + 10));
       
       int i = 0;
       // The i == 0 test makes an empty array still print one blank line at offset 0000.
       while(i < arr.length || i == 0) {
          returnVal.append("  ");
          // Write a line
          StringBuffer hexValues = new StringBuffer(perLine*3);
          StringBuffer charValues = new StringBuffer(perLine);
          int j = 0;
          for (; j < perLine && i+j < arr.length; j++) {
             // Maps signed bytes to 0..255, e.g. -1 becomes 255 and prints "ff".
             int oneByte = (arr[i+j] >= 0 ? arr[i+j] : 256+arr[i+j]); 
             StringBuffer hexVal = new StringBuffer(Integer.toHexString(oneByte));
             while (hexVal.length() < 2) hexVal.insert(0, "0");
             hexValues.append(hexVal).append(" ");
             char v = (char)oneByte;
             // Only printable ASCII 32..126 is shown as is; other bytes appear as '.'.
             if (v < 32 || v >= 127) v = '.';
             charValues.append(v);
          }
          // Pads a short last line so the character column stays aligned; 20 bytes give a second
          // line with 4 values and 12 blank slots.
          while (j < perLine) { // Leave empty on last
             hexValues.append("   ");
             charValues.append(" ");
             j++;
          }
          // The offset is in hex and padded to at least 4 digits, so the second line starts
          // "0010".
          StringBuffer hexString = new StringBuffer(Integer.toHexString(i));
          while (hexString.length() < 4) 
             hexString.insert(0, "0");
          // Add to buffer with some formatting
          returnVal.append(hexString).append(": ").append(hexValues).append(" ").append(charValues).append("\n");
          i += perLine;
       }
       return returnVal.toString();
    }
}
