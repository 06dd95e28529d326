/*
 * Stand-in for the maker's Spring helper library, which can't be had here: a small working
 * replacement with only the members that Back end calls. Spring's classpath scanning does the work.
 */
package com.vallator.sb.factory;

import java.lang.annotation.Annotation;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * Once the subclass bean has its dependencies injected, scans the packages for classes that carry
 * the annotation and hands each to getFactoryEntry with the annotation's attributes (class values
 * as Class objects). An exception there stops the context's start-up.
 */
public abstract class AbstractFactory implements InitializingBean {

    private final Class<? extends Annotation> annotation;
    private final String[] packages;

    public AbstractFactory(Class<? extends Annotation> annotation, String[] packages) {
        this.annotation = annotation;
        this.packages = packages;
    }

    protected abstract void getFactoryEntry(Map<String, Object> attributes, BeanDefinition beanDefinition) throws Exception;

    @Override
    public void afterPropertiesSet() throws Exception {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(annotation));
        for (String basePackage : packages) {
            for (BeanDefinition beanDefinition : scanner.findCandidateComponents(basePackage)) {
                getFactoryEntry(((AnnotatedBeanDefinition) beanDefinition).getMetadata().getAnnotationAttributes(annotation.getName()), beanDefinition);
            }
        }
    }
}
