/*
 * Ordered list of register values backed by a synchronized Vector; null items are skipped on add,
 * and getItem returns null for any index outside 0..count-1 rather than throwing.
 */
package wago.jumpflex.protocol.frame;

import java.util.Vector;

public class ValueList {
	
	private Vector<RegisterValue> items = new Vector<RegisterValue>();
	
	public ValueList(){ }
	
	public ValueList(RegisterValue item) { addItem(item);}
	
	public int getCount() { return items.size(); }
	
	public RegisterValue getItem(int index) {
				
		if(index < 0 || index >= items.size() || items.size()<1) return null;		
		return items.elementAt(index);
	}
	
	public void addItem(RegisterValue item) {
		if(item!=null){
			items.addElement(item);	
		}				
	}
	
}
