package components

class IndexedComponent(index: Int)
