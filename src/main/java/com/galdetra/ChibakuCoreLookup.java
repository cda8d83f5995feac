/*
 * Adds and removes ChibakuTenseiCoreEntity instances on an implementing object.
 */
package com.galdetra;

public interface ChibakuCoreLookup {
    void galdetra$addCore(ChibakuTenseiCoreEntity core);
    void galdetra$removeCore(ChibakuTenseiCoreEntity core);
}
