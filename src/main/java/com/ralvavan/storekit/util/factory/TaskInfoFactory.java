package com.ralvavan.storekit.util.factory;

import com.ralvavan.dp.kioskwidgets.push.TaskInfoPushFactory;

/**
 * Base of the application's download notification factories: a {@link TaskInfoPushFactory}
 * set on the application, the issue manager and the push receiver.
 */
public abstract class TaskInfoFactory implements TaskInfoPushFactory {
}
