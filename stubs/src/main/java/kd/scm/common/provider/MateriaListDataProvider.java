// Replacement for the shared supply-chain library (kd.scm.common): the material list's data provider, with the host's standard behaviour.
package kd.scm.common.provider;

import kd.bos.mvc.list.ListDataProvider;

public class MateriaListDataProvider extends ListDataProvider {
}
