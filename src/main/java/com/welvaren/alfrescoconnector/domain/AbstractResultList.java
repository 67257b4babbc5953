package com.welvaren.alfrescoconnector.domain;

/**
 * Base of the lists that sit under the "list" property of a REST answer.
 */
public abstract class AbstractResultList {
}
