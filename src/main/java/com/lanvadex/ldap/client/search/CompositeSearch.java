/*
 * Runs several child searches as one and merges their results into a single LDAPEntryIterator.
 * With a comparator set, it keeps the next entry of each child and always returns the one the
 * comparator ranks lowest; without one, it drains the children in stack order, last added first.
 * The page size is pushed down to every child, both when it is set and when a child is added.
 * narrow either hands off to a sole child or builds a new composite of narrowed children, and
 * createCopy copies each child.
 */
package com.lanvadex.ldap.client.search;

import com.lanvadex.ldap.client.entry.LDAPEntry;
import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.entry.comparator.LDAPEntryComparator;
import com.lanvadex.ldap.client.search.filter.Filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.log4j.Logger;

public class CompositeSearch implements Search {

    private static final Logger logger = Logger.getLogger(CompositeSearch.class);

	protected List<Search> children = null;
	protected int pageSize = 0;
	private boolean searchDone = false;
	protected LDAPEntryComparator comparator = null;
	
	public CompositeSearch(){
		children = new ArrayList<Search>();
		comparator = null;
	}
	
	public void setComparator(LDAPEntryComparator comparator){
		this.comparator=comparator;
	}
	
	/**
	 * The child takes the page size current at the time it is added; a later setPageSize updates
	 * it again.
	 */
	public void addSubsearch(Search search){
		search.setPageSize(pageSize);
		children.add(search);
	}


	public LDAPEntryIterator listEntries() throws SearchException {
	    
	   // Children are closed first, so connections left from an earlier listing are released
	   // before the children list again.
	   closeSearchConnections();
		if (comparator != null) {
			return listSortedEntries();
		}
		else {
			return listUnsortedEntries();
		}
		
	}
		
	protected LDAPEntryIterator listSortedEntries() throws SearchException {
		
		// topEntries[i] holds the next unreturned entry of child i, or null once that child has
		// none left; results[i] holds child i's iterator. A null child leaves both slots null and
		// is never read.
		final LDAPEntry[] topEntries = new LDAPEntry[children.size()];
		final Object[] results = new Object[children.size()];
		
		Search s = null;
		for (int i=0; i<children.size(); i++) {
			s = children.get(i);
			if (s != null) {
				
				results[i] = s.listEntries();
				if (((LDAPEntryIterator)results[i]).hasNext()) {
					topEntries[i] = ((LDAPEntryIterator)results[i]).next();
				}
				else {
					topEntries[i] = null;
				}
				
			}
		}
		
		return new LDAPEntryIterator() {
				public boolean hasNext() 
						throws SearchException {
					
					// True while any head slot is filled; the loop stops at the first non-null
					// slot.
					boolean flag = false;
					for (int i=0; i<topEntries.length && !flag; i++) {
						flag = (topEntries[i] != null);							
					}
					return flag;					
				}
				
				public LDAPEntry next() 
						throws SearchException {
					
					int index = 0;	
					if (!hasNext()) {
						closeSearchConnections();
						throw new SearchException("No more entries exist in this result set");
					}
					
					// pick the smallest head entry among all sub-results
					for (index=0; index<topEntries.length && topEntries[index]==null; index++);	
					// Ties keep the lower index because only a strictly smaller entry replaces the
					// pick; e.g. heads [null, B, A] with A ranked before B start at index 1, then
					// slot 2 compares lower, so A is returned.
					for (int i=index+1; i<topEntries.length; i++) {
					    if (topEntries[i] != null) {
					        if (comparator.compare(topEntries[i], topEntries[index]) < 0) {
					            index = i;
					        }
					    }
					}
					
					LDAPEntry res = topEntries[index];
					// Only the chosen slot is refilled from its own iterator, so each slot holds
					// its child's next entry; the output is fully sorted only as far as each
					// child's own order agrees with the comparator.
					topEntries[index] = (((LDAPEntryIterator)results[index]).hasNext()) ? ((LDAPEntryIterator)results[index]).next() : null;
					return res;
				}
				
				// Merged sorted results report no page boundaries, and a new setting is ignored.
				public boolean isNewPage() {return false;}
				public void setNewPage(boolean setting) {}
				
				
		};
	
	}
	
	protected LDAPEntryIterator listUnsortedEntries() throws SearchException {
		
		// Only iterators that already have an entry are pushed, so every iterator on the stack has
		// at least one entry left and hasNext only needs to test for an empty stack.
		final Stack<LDAPEntryIterator> results = new Stack<LDAPEntryIterator>();
		
		Search s = null;
		Iterator<Search> it = children.iterator();
		LDAPEntryIterator entries = null;
		
		while(it.hasNext()) {
			s = it.next();
			entries = s.listEntries();
			if (entries.hasNext()) {
				results.push(entries);
			}
		}
		
		return new LDAPEntryIterator() {
			public  boolean hasNext() throws SearchException{
				return !(results.empty());
			}
			
			public LDAPEntry next() throws SearchException {
				if (!hasNext()) {
					closeSearchConnections();
					throw new SearchException("No more entries exist in this result set");
				}
				
				LDAPEntry res = null;
				LDAPEntryIterator it = results.pop();
				try {
					res = it.next();
				}
				finally {
					// The finally puts the iterator back whenever it still has entries, even if
					// its next threw, keeping that stack rule.
					if (it.hasNext()) {
						results.push(it);	
					}
				}
				return res;
			}
			
			public boolean isNewPage() {
				// Pop then push leaves the stack as it was and asks the top iterator, the one next
				// reads from; with no iterator left, Stack.pop throws EmptyStackException.
				LDAPEntryIterator it = results.pop();
				boolean newPage = it.isNewPage();
				results.push(it);
				return newPage;
			}
			
			public void setNewPage(boolean setting) {
				LDAPEntryIterator it = results.pop();
				it.setNewPage(setting);
				results.push(it);
			}
			
		};			
	}
		
	public Search narrow(Filter filter) throws SearchException {
		
		// A sole child is narrowed directly and its result returned in place of a composite, so
		// this wrapper and its comparator are not part of the result.
		if (this.children.size() == 1) {
			Search s = children.get(0);
			return s.narrow(filter);
		}
		else {
			// Where a child's narrow changes the child itself, as BaseEntrySearch's does, the new
			// composite holds that same child object, and this composite sees the narrowed filter
			// as well.
			List<Search> newChildren = new ArrayList<Search>();
			Search s = null;
			Iterator<Search> it = children.iterator();
			while(it.hasNext()) {
				s = it.next();
				newChildren.add(s.narrow(filter));
			}
			CompositeSearch narrowed = new CompositeSearch();
			narrowed.comparator = this.comparator;
			narrowed.pageSize = this.pageSize;
			narrowed.children = newChildren;
			return narrowed;
		}
		
	}

	
    public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
		// Keeps every existing child at the composite's page size.
		for (Search child : children) {
			child.setPageSize(pageSize);
		}
	}
	
	public void closeSearchConnections() throws SearchException {
		Search s = null;
		Iterator<Search> it = children.iterator();
		while(it.hasNext()) {
			s = it.next();
			s.closeSearchConnections();
		}
	}
    
    public void searchDone(boolean done) {
    	this.searchDone = done;
    }
    
    public boolean isSearchDone() {
    	return searchDone;
    }
    
    /**
     * The comparator is shared and each child is copied through its own createCopy; pageSize and
     * searchDone are not carried over, so the clone starts at zero and false.
     */
    public Search createCopy() throws SearchException {
		CompositeSearch clone = new CompositeSearch();
		clone.comparator = this.comparator;
		Iterator<Search> it = this.children.iterator();
		while(it.hasNext()) {
			clone.children.add(it.next().createCopy());
		}
		return clone;
	}
    
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("Composite Search\n");
        str.append("---------------------------\n");
        Iterator<Search> it = children.iterator();
        while (it.hasNext()) {
            str.append(it.next());
        }
        str.append("----------------------------\n");
        return str.toString();
    }
}
