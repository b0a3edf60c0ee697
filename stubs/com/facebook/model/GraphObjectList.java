/* Stand-in for the Facebook SDK 3.x GraphObjectList: the entries of a JSON array answer. */
package com.facebook.model;

import java.util.ArrayList;

public class GraphObjectList<T extends GraphObject> extends ArrayList<T> {
}
