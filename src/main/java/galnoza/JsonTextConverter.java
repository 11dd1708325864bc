package galnoza;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used to convert files in JSON format into a text file and get the entities and
 * fields from it.
 *
 * <p>The class uses the Jackson library to read the JSON content, collects the field names from the
 * JSON keys and writes one line of semicolon separated values for each group of values.
 */
public class JsonTextConverter {
  /** This is the list of fields which will be found from the JSON file. */
  private List<String> names = new ArrayList<>();

  /** This list will contain a line of field values for each one of these in the JSON file. */
  private List<String> lines = new ArrayList<>();

  private static final Logger logger = LogManager.getLogger(JsonTextConverter.class);

  /**
   * This method is used to convert the JSON lines coming from the file into a compacter format.
   *
   * @param pathList the lines of the JSON file.
   * @return The lines joined into a single string, without the spaces around separators and
   *     braces.
   */
  private String compactJson(List<String> pathList) {
    // Each line is trimmed after the replacements and appended with no separator. Only the space
    // right after ':', ',', '{' or '[' and right before '}' or ']' is removed.
    StringBuilder compactJson = new StringBuilder();

    for (int i = 0; i < pathList.size(); i++) {
      compactJson.append(
          pathList.get(i)
              .replace(": ", ":")
              .replace(", ", ",")
              .replace("{ ", "{")
              .replace(" }", "}")
              .replace("[ ", "[")
              .replace(" ]", "]")
              .trim());
    }
    return compactJson.toString();
  }

  /**
   * This method returns the quoted string that appears before a given position in a character
   * array.
   *
   * @param string an array of characters to search.
   * @param index the current index in the array.
   * @return The preceding quoted string if found or an empty string.
   */
  private static String quotedTextBefore(char[] string, int index) {
    StringBuilder quotedText = new StringBuilder();
    int quotes = 0;
    /*
     * The two quotes of a quoted text will be stored.
     */
    int[] quoteIndexes = new int[2];

    // Scans backwards from index down to position 1 and stops at the second quote. quoteIndexes[0]
    // then holds the closing quote and [1] the opening one. In {"a":1} with index 4 (the ':'), the
    // quotes sit at 3 and 1, and the result is "a".
    for (int i = index; i > 0 && quotes != quoteIndexes.length; i--) {
      if (string[i] == '"') {
        quoteIndexes[quotes] = i;
        quotes++;
      }
    }
    // Unset slots stay 0, so when no quote is found nothing is copied and the result is empty.
    for (int i = quoteIndexes[1] + 1; i < quoteIndexes[0]; i++) {
      quotedText.append(string[i]);
    }
    return quotedText.toString();
  }

  /**
   * Extracts the field names from the JSON example string, see {@link #convertToText(File)}.
   *
   * @param jsonExample the compacted JSON example, used only to get field names and entity names
   *     from it.
   */
  private void parseKeyPaths(String jsonExample) {
    // One ColumnList is added per '{' outside quotes, in the order the braces appear. columnIndex
    // is the current object depth, 0 at top level.
    List<ColumnList> columnGroups = new ArrayList<>();
    int columnIndex = 0;
    /* Tells whether the current character is inside a quoted string. */
    boolean inQuotes = false;
    char[] jsonString = jsonExample.toCharArray();

    /* The main loop fills one by one the fields in each column */
    for (int i = 0; i < jsonString.length; i++) {
      switch (jsonString[i]) {
        case '"':
          inQuotes = !inQuotes;
          break;
        // A ':' outside quotes ends a key. It goes into the group of the innermost open object
        // with that group's current column count. Below the first level it also gets the last
        // column index of the enclosing group. Keys at depth 0 are skipped.
        case ':':
          if (inQuotes == false && columnIndex > 0) {
            ColumnList parent = columnGroups.get(columnIndex - 1);
            int parentSize = parent.columns.size();
            int columnPos = 0;

            if (columnIndex > 1) {
              parent = columnGroups.get(columnIndex - 2);
              columnPos = parent.columns.size() - 1;
            }
            columnGroups.get(columnIndex - 1).addColumn(new Column(quotedTextBefore(jsonString, i),
                                                             columnIndex - 1, parentSize, columnPos));
          }
          break;
        // Every object opened gets its own group, even sibling objects at the same depth. A brace
        // inside a quoted string is ignored.
        case '{':
          if (inQuotes == false) {
            columnGroups.add(new ColumnList(columnIndex));
            columnIndex++;
          }
          break;
        // Mirrors '{' by going one level back up. Groups are never removed here.
        case '}':
          if (inQuotes == false) {
            columnIndex--;
          }
          break;
        default:
          break;
      }
    }
    /* All empty column spaces are removed. */
    for (int i = 0; i < columnGroups.size(); i++) {
      ColumnList current = columnGroups.get(i);

      if (current.columns.isEmpty()) {
        // Removing at i shifts the next group into i, hence i-- so that group is not skipped.
        columnGroups.remove(i);
        i--;
      }
    }
    /*
     * The names are processed from bottom up: the names of a child column are joined to the name
     * of the parent column they belong to.
     */
    for (int i = columnGroups.size() - 1; i > 0; i--) {
      // The merged group is appended at the end after child and parent are removed, so it sits at
      // i-1 on the next pass. For [A,B,C]: pass 2 gives [A,BC], pass 1 gives [ABC].
      ColumnList child = columnGroups.get(i);
      ColumnList parent = columnGroups.get(i - 1);
      ColumnList columnsList = new ColumnList(parent.number);
      Column lastParentCol = null;
      int parentCol = 1, k = 0;

      for (; k < parent.columns.size(); k++) {
        for (int j = 0; j < child.columns.size(); j++) {
          Column childColumn = child.columns.get(j);

          Column parentColumn = parent.columns.get(k);

          lastParentCol = parentColumn;
          // A child column joins each parent column whose position equals the child's flags, as
          // "parent_child". A parent column with no such child is kept once, unchanged.
          if (parentColumn.position == childColumn.flags) {
            columnsList.addColumn(new Column(parentColumn.name + "_" + childColumn.name, parentColumn.length,
                          parentColumn.position, parentColumn.flags));
            parentCol = 0;
          }
        }
        // The child is never empty here: empty groups were dropped and merged groups are added
        // only when non-empty. So lastParentCol is the column at k.
        if (parentCol == 1) {
          columnsList.addColumn(lastParentCol);
        }

        parentCol = 1;
      }
      columnGroups.remove(child);
      columnGroups.remove(parent);

      if (!columnsList.columns.isEmpty()) {
        columnGroups.add(columnsList);
      }
    }
    for (int i = 0; i < columnGroups.size(); i++) {
      ColumnList columnGroup = columnGroups.get(i);

      int j = 0;

      while (j < columnGroup.columns.size()) {
        Column column = columnGroup.columns.get(j);

        String name = column.name;

        // An empty parent name yields "_child"; stripping the '_' leaves the child name alone.
        if ((!"".equals(name)) && name.startsWith("_")) {
          name = name.substring(1);
          column.name = name;
        }
        // The header keeps first-seen order and skips duplicates and empty names.
        if (!"".equals(column.name) && !names.contains(column.name)) {
          names.add(column.name);
        }
        j++;
      }
    }
  }

  /**
   * Replaces a row holding a single non-list value with that value in the output rows.
   *
   * @param currentRow the row to check.
   * @param outputRows the rows containing the current row.
   */
  private static void unwrapSingleton(List<Object> currentRow, List<Object> outputRows) {
    // When called from flattenInto, currentRow is the last element of outputRows, so the value
    // takes the row's place.
    if (currentRow.size() == 1 && !(currentRow.get(0) instanceof List)) {
      Object value = currentRow.get(0);

      outputRows.remove(currentRow);
      outputRows.add(value);
    }
  }

  /**
   * This method is used to flatten singleton lists in this way: a singleton list that contains
   * another list is replaced by the content of that list, recursively.
   *
   * @param list the list.
   */
  private void flattenSingleton(List<Object> list) {
    // Recursing first collapses the whole chain, so [[[a,b]]] becomes [a,b] in one call. The list
    // is changed in place.
    if (list.size() == 1 && list.get(0) instanceof List) {
      flattenSingleton((List<Object>) list.get(0));

      ArrayList<Object> oldList = new ArrayList<>((Collection<Object>) list.get(0));

      list.remove(0);
      for (Object object : oldList) {
        list.add(object);
      }
    }
  }

  /**
   * This method converts a deserialized JSON value into nested lists of values: lists and the
   * values of maps become lists, the other values are added as they are. A list holding a single
   * value is replaced by that value, see {@link #unwrapSingleton(List, List)}.
   *
   * @param currentRow the working current row.
   * @param outputRows the rows that have been already generated.
   */
  private void flattenInto(Object currentRow, List<Object> outputRows) {
    if (currentRow instanceof List) {
      List<Object> row = new ArrayList<>();

      outputRows.add(row);
      // This changes the deserialized list itself before it is walked.
      flattenSingleton((List<Object>) currentRow);

      Iterator<Object> rowItem = ((List<Object>) currentRow).iterator();

      while (rowItem.hasNext()) {
        flattenInto(rowItem.next(), row);
      }
      unwrapSingleton(row, outputRows);
    } else {
      // Map keys are dropped and only values are kept, in the map's iteration order.
      // {"a":1,"b":{"c":2}} gives the row [1,2], since the inner row [2] is unwrapped to 2.
      if (currentRow instanceof Map) {
        Collection<Object> values = ((Map<?, Object>) currentRow).values();
        List<Object> row = new ArrayList<>();

        outputRows.add(row);

        Iterator<Object> rowItem = values.iterator();

        while (rowItem.hasNext()) {
          flattenInto(rowItem.next(), row);
        }
        unwrapSingleton(row, outputRows);
      } else {
        outputRows.add(currentRow);
      }
    }
  }

  /**
   * Inserts an object at the beginning of a list.
   *
   * @param list the list to insert into.
   * @param item the object to insert.
   */
  private static void prependItem(List<Object> list, Object item) {
    // The list is refilled in place rather than replaced, so every holder of the reference sees
    // the new first element: [b,c] with a gives [a,b,c].
    List<Object> newList = new ArrayList<>();
    newList.add(item);
    for (Object value : list) {
      newList.add(value);
    }
    list.clear();
    for (Object object : newList) {
      list.add(object);
    }
  }

  /**
   * Merges two lists of objects: the first list will contain the elements of the second list
   * followed by its own elements. Singleton lists among the elements are flattened.
   *
   * @param list1 the first list of objects.
   * @param list2 the second list of objects.
   */
  private void mergeLists(List<Object> list1, List<Object> list2) {
    // list1 [c] and list2 [a,b] leave list1 as [a,b,c]. Singleton lists among the elements of both
    // are flattened in place.
    List<Object> tmpList = new ArrayList<>();

    for (Object object : list2) {
      if (object instanceof List) {
        flattenSingleton((List<Object>) object);
      }
      tmpList.add(object);
    }
    for (Object object : list1) {
      if (object instanceof List) {
        flattenSingleton((List<Object>) object);
      }
      tmpList.add(object);
    }
    list1.clear();
    for (Object object : tmpList) {
      list1.add(object);
    }
    tmpList.clear();
  }

  /**
   * Tells us if a list contains at least one list.
   *
   * @param pathList the list of names.
   * @return True if the list contains at least one list.
   */
  private static boolean containsList(List<Object> pathList) {
    for (Object object : pathList) {
      if (object instanceof List) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tells us if a list has at least one non-list element.
   *
   * @param list the list to check.
   * @return True if we found at least one such element or false otherwise.
   */
  private static boolean hasNonListElement(List<Object> list) {
    // An empty list has no such element, so moveIntoParent leaves an empty parent alone.
    for (Object object : list) {
      if (!(object instanceof List)) {
        return true;
      }
    }
    return false;
  }

  /**
   * This method is used to flatten nested lists in this way: the non-list elements preceding an
   * inner list are prepended to that inner list (or to each list inside it, when it contains
   * lists) and removed from the outer list. This avoids deeply nested lists which are hard to deal
   * with.
   *
   * @param list the list to modify using flattening.
   */
  private void flattenNestedLists(List<Object> list) {
    // Scalars seen since the last inner list are collected and then prepended to the next inner
    // list: [a,b,[c,d]] becomes [[a,b,c,d]].
    List<Object> tmpList = new ArrayList<>();

    for (int i = 0; i < list.size(); i++) {
      if (!(list.get(i) instanceof List)) {
        tmpList.add(list.get(i));
      } else {
        if (tmpList.isEmpty()) {
          flattenNestedLists((List<Object>) list.get(i));
        }
        if (list.get(i) instanceof List) {
          List<Object> innerList = (List<Object>) list.get(i);

          // Prepending from the last collected scalar backwards keeps their original order.
          for (int j = tmpList.size() - 1; j >= 0; j--) {
            // When the inner list holds lists, each of those lists gets the scalars and the inner
            // list's own scalars get none.
            if (containsList(innerList)) {
              for (int k = 0; k < innerList.size(); k++) {
                if (innerList.get(k) instanceof List) {
                  prependItem((List<Object>) innerList.get(k), tmpList.get(j));
                }
              }
            } else {
              prependItem(innerList, tmpList.get(j));
            }
          }
        }
        for (int j = 0; j < tmpList.size(); j++) {
          list.remove(tmpList.get(j));
        }
        tmpList.clear();
      }
    }
  }

  /**
   * This method is used to distribute values over lists. It searches the list from top to bottom
   * using recursion. When a list without nested lists is reached, its values are merged into the
   * lists without nested lists of the following list: the next list of its parent when this one
   * contains lists, or the next list of its grandparent when it is the last list of its parent.
   * The merged list is then removed from its parent.
   *
   * @param element the list to be distributed over.
   * @param list the list to search into.
   */
  private void distributeOverLists(List<Object> element, List<Object> list) {
    // Iterates a copy because the body can remove value from element itself when element is its
    // parent.
    List<Object> copiedList = new ArrayList<>(element);

    for (Object tmpValue : copiedList) {
      if (tmpValue instanceof List) {
        List<Object> value = (List<Object>) tmpValue;

        if (containsList(value)) {
          distributeOverLists(value, list);
        } else {
          // Lookups go by equals, so of two lists with equal contents the first one found is used.
          List<Object> parentList = findContainingList(value, list);
          List<Object> grandParentList = findContainingList(parentList, list);
          List<Object> parentListA = null;
          boolean previousListModified = false;
          int currentListIndex = parentList.indexOf(value);

          // A list that is not last in its parent is merged only into the list-free lists inside
          // the next sibling, and only when that sibling holds lists.
          if (parentList.isEmpty() || currentListIndex != parentList.size() - 1) {
            if (!parentList.isEmpty() && parentList.get(currentListIndex + 1) instanceof List) {
              parentListA = (List<Object>) parentList.get(currentListIndex + 1);
              if (!containsList(parentListA)) {
                previousListModified = false;
              } else {
                previousListModified = false;
                for (Object tmpListA : parentListA) {
                  if (tmpListA instanceof List && !containsList((List<Object>) tmpListA)) {
                    // Each receiving list gets value's elements in front: [x] into [y] gives
                    // [x,y].
                    mergeLists((List<Object>) tmpListA, value);
                    previousListModified = true;
                  }
                }
                // value is removed only after it was copied at least once, so its values are not
                // lost.
                if (previousListModified) {
                  parentList.remove(value);
                  flattenAllLists(parentList);
                }
              }
            }
          } else {
            // A last list goes to the next sibling of its parent. An empty grandparent, meaning
            // none was found, leaves it in place.
            if (!grandParentList.isEmpty()) {
              int parentListIndex = grandParentList.indexOf(parentList);

              if (parentListIndex < grandParentList.size() - 1
                && grandParentList.get(parentListIndex + 1) instanceof List) {
                parentListA = (List<Object>) grandParentList.get(parentListIndex + 1);
                previousListModified = false;
                for (Object tmpListA : parentListA) {
                  if (tmpListA instanceof List && !containsList((List<Object>) tmpListA)) {
                    mergeLists((List<Object>) tmpListA, value);
                    previousListModified = true;
                  }
                }
                if (previousListModified) {
                  parentList.remove(value);
                  flattenAllLists(parentList);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Flattens in a deep way, a list that contains lists to at least one level of depth.
   *
   * @param list the list to be flattened.
   */
  private void flattenAllLists(List<Object> list) {
    flattenSingleton(list);

    if (containsList(list)) {
      for (Object object : list) {
        if (object instanceof List) {
          flattenAllLists((List<Object>) object);
        }
      }
    }
  }

  /**
   * Returns the parent list of a child.
   *
   * @param element the child list.
   * @param list the current list to search.
   * @return The parent list, or an empty list if none was found.
   */
  private List<Object> findContainingList(List<Object> element, List<Object> list) {

    // Depth-first: a child holding the element directly is returned at once. A deeper hit is kept
    // once found and not replaced by later deeper searches.
    List<Object> containingList = new ArrayList<>();

    // This current list contains the element
    if (list.indexOf(element) >= 0) {
      return list;
    }
    for (Object tmpList : list) {
      if (tmpList instanceof List) {
        List<Object> childList = (List<Object>) tmpList;
        if (childList.indexOf(element) >= 0) {
          return childList;
        }

        if (containingList.isEmpty()) {
          containingList = findContainingList(element, childList);
        }
      }
    }
    // An empty list means that no containing list could be found
    return containingList;
  }

  /**
   * In this method we put the contents of a list without nested lists into a neighbouring or
   * parent list, when the parent list has at least one non-list element: into the innermost last
   * list of the preceding list, at the end of the parent list when the list is the last one, or
   * at the beginning of the parent list when the list is the first one.
   *
   * @param element the list to move into its parents.
   * @param list the current list from top to bottom.
   * @return True when the contents were added to the preceding list, so that the list itself has
   *     to be removed from its parent, false otherwise.
   */
  private boolean moveIntoParent(List<Object> element, List<Object> list) {
    List<Object> parentList;
    List<Object> childList = element;
    int currentListIndex;

    if (!containsList(childList)) {
      parentList = findContainingList(element, list);
      currentListIndex = list.indexOf(element);

      if (currentListIndex == -1) {
        for (Object object : list) {
          if (object instanceof List) {
            if (moveIntoParent(element, (List<Object>) object)) {
              return true;
            }
          }
        }
      }
      // Tried before the last and first cases, so a list preceded by a list goes into that list
      // even when it is last.
      if (currentListIndex > 0 && list.get(currentListIndex - 1) instanceof List) {
        childList = (List<Object>) list.get(currentListIndex - 1);
        // A parent holding only lists, or nothing, keeps its shape; every branch repeats this
        // check.
        if (!hasNonListElement(parentList)) {
          return false;
        }
        while (containsList(childList)) {
          childList = (List<Object>) childList.get(childList.size() - 1);
        }

        Iterator<Object> iter = element.iterator();

        while (iter.hasNext()) {
          childList.add(iter.next());
        }
        // Only this branch returns true, and the caller then removes element. The other two
        // branches remove it themselves.
        return true;
      } else if (currentListIndex == list.size() - 1) {
        if (!hasNonListElement(parentList)) {
          return false;
        }

        Iterator<Object> iter = element.iterator();

        while (iter.hasNext()) {
          parentList.add(iter.next());
        }
        parentList.remove(element);
      } else if (currentListIndex == 0) {
        if (!hasNonListElement(parentList)) {
          return false;
        }

        // Prepended from the last value backwards, so [x,y] ends up as x,y at the front of list.
        for (int k = element.size() - 1; k >= 0; k--) {
          prependItem(list, element.get(k));
        }
        list.remove(element);
      } else {
        return false;
      }
      return false;
    } else {
      return false;
    }
  }

  /**
   * Reduces nested lists: each list that contains no nested lists is moved into its parents using
   * {@link #moveIntoParent(List, List)}, and removed from its containing list when required.
   *
   * @param currentList the list to check.
   * @param list the current list from top to bottom.
   */
  private void reduceNestedLists(List<Object> currentList, List<Object> list) {
    // Works on a copy so the recursion can change currentList while it is iterated. Lookups by
    // equals still find the original list by its contents.
    List<Object> oldList = new ArrayList<>(currentList);

    if (!containsList(oldList)) {
      boolean shouldAddToParent = moveIntoParent(oldList, list);

      if (shouldAddToParent) {
        List<Object> parentList = findContainingList(oldList, list);

        parentList.remove(oldList);
        oldList.clear();
      }
    } else {
      for (Object object : oldList) {
        if (object instanceof List) {
          reduceNestedLists((List<Object>) object, list);
        }
      }
    }
  }

  /**
   * In this method we make a qualification of paths with the following steps: 1.Flatten all the
   * lists of the structure. 2.Move the lists without nested lists into their parents. 3.Flatten
   * the nested lists, repeated ten times. 4.Distribute the values over all lists produced from the
   * JSON file.
   *
   * @param pathList the list containing the paths.
   */
  private void normalizePaths(List<Object> pathList) {
    flattenAllLists(pathList);
    reduceNestedLists(pathList, pathList);
    // Fixed at ten passes rather than until the structure stops changing.
    for (int i = 0; i < 10; i++) {
      flattenNestedLists(pathList);
    }
    distributeOverLists(pathList, pathList);
  }

  /**
   * This method is responsible for taking path and converting this into column strings for the
   * text-file data storage format.
   *
   * @param pathList the list of paths.
   * @param path the string holding the path.
   */
  private void appendPathStrings(List<Object> pathList, StringBuilder path) {
    /*
     * For each list converted to a simple string list, we analyze its content...
     */
    for (Object tmpList : pathList) {
      // Only lists produce lines; scalars directly in pathList are skipped.
      if (tmpList instanceof List) {
        List<Object> simpleList = (List<Object>) tmpList;
        int c = 0;

        /*
         * If the list still contains nested lists we scan them.
         */
        if (containsList(simpleList)) {
          appendPathStrings(simpleList, path);
        } else {
          // path is reset for every line, so nothing carries over from the previous one.
          path.delete(0, path.toString().length());
          /*
           * If we found instead that the list does not contain nested lists, we add its fields to
           * the path and scan it, putting its fields into a column of a line.
           */
          for (Object tmpName : simpleList) {
            // A null value is appended as the text "null".
            path.append(tmpName);
            if (c < simpleList.size() - 1) {
              path.append(';');
            }
            c++;
          }

          /* Columns not being used for a given path are blank. */

          c = 0;

          StringBuilder columns = new StringBuilder();

          columns.append(path.toString());

          char[] columnValues = columns.toString().toCharArray();

          for (char column : columnValues) {
            if (column == ';') {
              c++;
            }
          }
          /* Use of column separators for blank columns. */

          for (int i = c; i < names.size() - 1; i++) {
            // Pads to names.size() - 1 separators so every line has as many columns as the header.
            // With 4 names, "x;y" has 1 separator and becomes "x;y;;". A line already that wide is
            // left as is.
            columns.append(";");
          }
          /*
           * Filling the data in the text-file format lines.
           */
          lines.add(columns.toString());
        }
      }
    }
  }

  /**
   * Validates the provided string value by parsing it as a JSON.
   *
   * <p>This method throws a {@link JsonParseException} in case of a parse error.
   *
   * @param data The data to validate
   */
  private static void validateJson(String data) throws JsonParseException {
    try {
      try (JsonParser parser = new ObjectMapper().getFactory().createParser(data)) {
        // Reads every token so an error anywhere in the text throws, not only one at the start.
        while (parser.nextToken() != null) {}
        /* If no error is thrown, it goes to the end. */
      }

    } catch (IOException e) {
      logger.error(e);
      // JsonParseException is an IOException, so convertToText skips the later steps and writes no
      // output file.
      throw new JsonParseException(null, e.getMessage());
    }
  }

  /**
   * This method uses the provided file example in order to extract entity names and field names
   * from it and writes them, followed by the lines of values, into a text file having the same
   * path with the ".txt" extension. The flow of the method is the following: 1.Read the example
   * file and turn it into a single compacted string, see {@link #compactJson(List)}. 2.Validate
   * the string as JSON. 3.Collect the field names from the keys, see {@link
   * #parseKeyPaths(String)}. 4.Read the JSON content with Jackson, as a list or otherwise as a
   * map, ignoring unknown properties. 5.Turn the content into lists of values, normalize them and
   * convert them into lines of semicolon separated values.
   *
   * @param fileInput the file containing the JSON example to be converted.
   * @return The text file the example was converted into.
   */
  public File convertToText(File fileInput) {
    // names and this.lines are instance fields that nothing here clears, so a second call on one
    // converter also writes the earlier results.
    File fileOutput = null;
    PrintWriter out = null;
    int j = 0;

    try (BufferedReader in = Files.newBufferedReader(Paths.get(fileInput.getPath()))) {
      // This local shadows the field; the rows are written from this.lines below.
      List<String> lines = in.lines().collect(Collectors.toList());
      StringBuilder jsonExample = new StringBuilder();

      for (String tmpLine : lines) {
        jsonExample.append(tmpLine);
      }

      /*
       * The JSON example in the provided file is extracted from it as an unique string, compacted
       * by removing the spacing around separators and braces.
       */
      String compacted = compactJson(lines);

      validateJson(compacted);
      /*
       * The names are now extracted from the string.
       */
      parseKeyPaths(compacted);

      byte[] exampleBytes;
      Map<String, Object> tmpMap = null;
      List<Object> tmpListsList = null;
      ObjectMapper mapper = new ObjectMapper();

      // The values are read from the text as written: the compaction also changes quoted values.
      exampleBytes = jsonExample.toString().getBytes(StandardCharsets.UTF_8);
      mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      try {
        // Read first as a list and, when that throws, as a map. When both fail, only the error is
        // logged, no rows are produced and the header is still written.
        tmpListsList = mapper.readValue(exampleBytes, new ListTypeReference(this));
      } catch (IOException e) {
        try {
          tmpMap = mapper.readValue(exampleBytes, new MapTypeReference(this));
        } catch (IOException ex) {
          logger.error(ex);
        }
      }
      List<Object> pathList = new ArrayList<>();

      // An empty list or map produces no rows.
      if (tmpListsList != null && !tmpListsList.isEmpty()) {
        flattenInto(tmpListsList, pathList);
      } else if (tmpMap != null && !tmpMap.isEmpty()) {
        flattenInto(tmpMap, pathList);
      }
      StringBuilder path = new StringBuilder();

      normalizePaths(pathList);
      /*
       * This is now ready in order to be converted to column strings.
       */
      appendPathStrings(pathList, path);

    } catch (IOException ex) {
      logger.error(ex);
      return null;
    }
    try {

      // The ".json" ending, in any case, becomes ".txt"; another name gets ".txt" added.
      fileOutput = new File(fileInput.getPath().replaceAll("(?i)\\.json$", "") + ".txt");

      // Converting the same file again replaces the earlier text file.
      FileWriter fileWriter = new FileWriter(fileOutput);
      BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

      out = new PrintWriter(bufferedWriter);

      for (String name : names) {
        out.print(name);
        if (j < names.size() - 1) {
          out.print(';');
        }
        j++;
      }

      // The header line is ended even with no names, so the file always starts with one line.
      out.println("");

      for (String tmpLine : this.lines) {
        out.println(tmpLine);
      }
    } catch (IOException ex) {
      // Write errors are only logged. fileOutput is set before the writer opens, so the returned
      // File is non-null even then.
      EtlRun.logAtLevel(2, "Error when transforming JSON file to text file");
    } finally {
      if (out != null) {
        out.close();
      }
    }
    return fileOutput;
  }
}
