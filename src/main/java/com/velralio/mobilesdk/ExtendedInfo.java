/*
 * Stores a device's model name, supported PDL types and server port list as plain settable fields.
 * PDLType converts between its constants and their lowercase string names or ordinal positions,
 * and returns null when nothing matches.
 */
package com.velralio.mobilesdk;

import java.util.ArrayList;
import java.util.List;

class ExtendedInfo {
	
	enum PDLType {
		PDF("pdf"),
		RPCS("rpcs"),
		PCL6("pcl6"),
		RPCSR("rpcsr"),
		DDST("ddst")
		;
		
		private String mName;
		PDLType(String name) {
			mName = name;
		}
		String getName() {
			return mName;
		}
		
		/**
		 * Linear search with an exact, case-sensitive comparison: "pdf" gives PDF, while "PDF" or
		 * null gives null.
		 */
		static PDLType nameOf(String name) {
			for (PDLType type: PDLType.values()) {
				if (type.mName.equals(name)) {
					return type;
				}
			}
			return null;
		}
		
		/**
		 * Matches by declaration position, so 2 gives PCL6, and a negative value or anything above
		 * 4 gives null.
		 */
		static PDLType ordinalOf(long ordinal) {
			for (PDLType type: PDLType.values()) {
				if (type.ordinal() == ordinal) {
					return type;
				}
			}
			return null;
		}
	}
	
	private String mModelName;
	private List<PDLType> mSupportedPDLTypeList;
	private List<Integer> mServerPortList;
	
	List<PDLType> getSupportedPDLTypeList() {
		return mSupportedPDLTypeList;
	}
	
	/**
	 * Builds a new list of names in the stored order, and throws NullPointerException if the PDL
	 * list was never set.
	 */
	List<String> getSupportedPDLStringList() {
		List<String> pdlStringList = new ArrayList<String>();
		for (PDLType pdlType: mSupportedPDLTypeList) {
			pdlStringList.add(pdlType.getName());
		}
		return pdlStringList;
	}
	
	/**
	 * Keeps the caller's list itself, so later changes to it show through the getters.
	 */
	void setSupportedPDLTypeList(List<PDLType> supportedPDLTypeList) {
		this.mSupportedPDLTypeList = supportedPDLTypeList;
	}
	
	List<Integer> getServerPortList() {
		return mServerPortList;
	}
	
	void setServerPortList(List<Integer> serverPortList) {
		this.mServerPortList = serverPortList;
	}
	
	String getModelName() {
		return mModelName;
	}
	
	void setModelName(String modelName) {
		this.mModelName = modelName;
	}
}
