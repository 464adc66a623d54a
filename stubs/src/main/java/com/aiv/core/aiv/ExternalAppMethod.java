// Stand-in for the host program's bean accessor, which JiraAuthImpl.getAllDepartments loads by
// reflection: getBean hands back the bean of that name from the plug-in's Spring context.
package com.aiv.core.aiv;

import com.core.aiv.GetBean;

public class ExternalAppMethod {

	public Object getBean(String name) {
		return GetBean.context.getBean(name);
	}
}
