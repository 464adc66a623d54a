package com.core.aiv;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Keeps the plug-in's application context and repository folder in static fields, so classes
 * made with new can reach beans and econfig files.
 */
@Component
public class GetBean implements ApplicationContextAware {

	public static ApplicationContext context;
	public static String REPOSITORYLOCATION_PATH;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		GetBean.context = applicationContext;
	}

	@Value("${repositoryLocation}")
	public void setRepositoryLocation(String repositoryLocation) {
		GetBean.REPOSITORYLOCATION_PATH = repositoryLocation;
	}
}
