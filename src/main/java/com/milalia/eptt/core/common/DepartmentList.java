/*
 * Holds a fixed-size array of department records that are linked by parent id, and answers lookups
 * over it by id or by parent, with parent id 0 as the top level. Slots may stay null, and every
 * query skips them. The array is public, so callers fill it after construction.
 */
package com.milalia.eptt.core.common;

import app.core.api.AppLog;

public class DepartmentList {

	/**
	 * A plain record: dId is the key that lookups match, and parentId holds another record's dId,
	 * or 0 for the top level.
	 */
	public static class Department {
		public int dId = 0;
		public String name = null;
		public int parentId = 0;
	}

	public Department[] departments = null;
	
	/**
	 * Allocates len empty slots; a negative len throws NegativeArraySizeException.
	 */
	public DepartmentList(int len) {
		departments = new Department[len];
	}

	/**
	 * Logs one line per filled slot, skipping nulls; does nothing when the array is null.
	 */
	public void dump() {
		if(departments != null) {
			for (int i=0; i<departments.length; i++) {
				if(departments[i] != null) {
					AppLog.debug5(
							  32,
							  "DL: ",
							  departments[i].name,
							  "(", departments[i].dId, "), parent=",departments[i].parentId);
				}
			}
		}
	}

	/**
	 * A linear scan that returns the first slot whose dId matches, so a later duplicate id is
	 * never reached; null when nothing matches.
	 */
	public Department getDepartment(int dId) {
		AppLog.debug1(8,"DL: getDepartment=", dId);
		for (int i=0; i<departments.length; i++) {
			if(departments[i] != null) {
				 if(departments[i].dId == dId) {
					 return departments[i];
				 }
			}
		}
		return null;
	}
	
	/**
	 * Two passes: the first counts matches so the result is sized exactly, and the second fills it
	 * in array order. Example: parentIds [0, 5, 0] with parentDId 0 give slots 0 and 2. Returns
	 * null rather than an empty array when nothing matches.
	 */
	public Department[] getDepartmentsOf(int parentDId) {
		Department matches[] = null;
		int cnt = 0;
		for (int i=0; i<departments.length; i++) {
			if(departments[i] != null) {
				 if(departments[i].parentId == parentDId) {
					 cnt++;
				 }
			}
		}
		if(cnt == 0) {
			return null;
		} else {
			matches = new Department[cnt];
			// The counter is reset here and becomes the write index for the second pass.
			cnt = 0;
			for (int i=0; i<departments.length; i++) {
				if(departments[i] != null) {
					 if(departments[i].parentId == parentDId) {
						 matches[cnt++] = departments[i];
					 }
				}
			}			
		}
		return matches;
	}
	
	public Department[] getRootDepartments() {
		return getDepartmentsOf(0);
	}
	
	@Override
	public DepartmentList clone() {
		if (departments == null) {return null;}
		// A shallow copy: the new list owns a new array, but it shares the Department objects, so
		// an edit through either list shows in both.
		DepartmentList dl = new DepartmentList(departments.length);
		System.arraycopy(departments, 0, dl.departments, 0, departments.length);
	    return dl;
	}
}
