package components

class ComponentRegistry
