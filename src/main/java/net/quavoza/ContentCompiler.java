/*
 * Task type for one content item, run on the compiler's pool: call does the work and returns a
 * Boolean, while view and viewCompiled render a node relative to a current directory.
 */
package net.quavoza;

import java.util.List;
import java.util.concurrent.Callable;

import net.quavoza.virtualfilesystem.VirtualDirectory;
import net.quavoza.virtualfilesystem.VirtualNode;

public interface ContentCompiler extends Callable<Boolean> {

	Entry view(Site site, VirtualNode virtualNode, VirtualNode linkTo,
			VirtualDirectory current) throws Exception;

	List<Document> viewCompiled(Site site, VirtualNode virtualNode,
			VirtualNode linkTo, VirtualDirectory current) throws Exception;

}
